/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of transport controls, and drives
 * playback by sending intents to a bound AudioService. The playlist is either built directly from
 * four resource arrays or, when those arrays need expanding, loaded, expanded and saved as a JSON
 * file by Audio269506_PlaylistManager, whose results come back as broadcasts to
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers three
 * receivers, and onStop undoes each of these. While the activity is started, service broadcasts
 * update the seek bar, title and buttons, and CacheSyncTask aligns cache entries with the
 * playlist. Shuffle and repeat modes live in shared preferences and are copied into both the local
 * and the service playlist. A per-track context menu leads through write-settings and storage
 * permission steps to SetRingtoneService, and also offers sharing, a track info dialog, and
 * download and cache actions.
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
import android.graphics.drawable.Drawable;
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

// Activity for playing audio files.

public class Audio269506 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean staticEnabled = true;
    /**
     * A single instance shared by every Audio269506 instance; isParentReachable asks it about this
     * activity with the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * The playlist the list adapter shows. It is replaced when the manager reports a loaded or
     * expanded playlist, and by the service's own instance when onServiceConnected finds that both
     * have the same content.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each of these four flags gates both adding a context menu entry in onCreateItemContextMenu
     * and acting on that entry in onContextItemSelected, so clearing one removes the feature in
     * both places.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Decides in onCreateOptionsMenu whether the share item is forced into the toolbar or removed
     * from the menu.
     */
    private boolean allowShareMenu = true;
    /**
     * Carries the 1/2/3 sound-type code across the write-settings screen and the storage
     * permission request, because both return through callbacks; -1 means nothing is pending, and
     * every path that ends a request resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position that pendingRequestCode applies to; -1 when no request is pending. It
     * is set together with pendingRequestCode and cleared together with it.
     */
    private int pendingTrackIndex = -1;
    /**
     * Flipped by the blinker on each tick, so the current-time label alternates between visible
     * and invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceBinding marks a bindService
     * call still in flight, so onStart does not issue a second bind before the first connects.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Whether the refresh item stays in the options menu. It is true for expandable playlists and
     * survives recreation through the saved bundle.
     */
    private boolean needRefreshAction;
    /**
     * While true, refreshList and onServiceConnected start track 0. onCreate clears it on every
     * creation.
     */
    private boolean refreshPending;
    /**
     * Set true when the activity hands over a non-configuration instance and false again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track arrays have to be expanded by the playlist manager. Only then is the
     * playlist loaded from and saved to the JSON file, and only then does onRestart re-check its
     * status.
     */
    private boolean playlistExpandable;
    /**
     * The refresh item found in onCreateOptionsMenu, or null before the menu exists or once the
     * item has been removed. While it is null, showRefreshIndicator can only record a request in
     * progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * A deferred request to show the refresh progress. onCreateOptionsMenu honours it once the
     * refresh item exists, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. It is saved and
     * restored so the title survives recreation, and it is compared with the no_track string when
     * playback stops.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * The label resource used for the app name in share text. -1 means unresolved, and onCreate
     * fills it in.
     */
    int appLabelRes = -1;
    private int toolbarColor;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSession cacheHelper;
    /**
     * Tint for the play, pause, previous and next buttons, the time labels and the title; it holds
     * its initial value until applyToolbarTheme resolves a theme colour or receives one.
     */
    private int controlColor = -536870913;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, the
     * main thread. Background task callbacks post dialog work through it so that work runs there.
     */
    private final Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the control bar, wires the buttons and list, and restores track info and menu state
     * from the bundle. It then picks the playlist source: when the manager is idle, an expandable
     * playlist is requested from the file and any other playlist is built synchronously; when the
     * manager is busy, onCreate only sets flags and waits for its broadcasts. Ads, display
     * rotation and control tint follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio269506_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id given in its own layout rather
            // than being renamed; onToolbarSwatchReady later finds the bar by R.id.music_controls.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The button fields may already hold views, so lookups run only when they are null.
        // updatePlayPauseButtons repeats the same lazy lookup.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which lets it skip a full relayout
        // when the adapter is notified.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelResource(this);
        }
        // Becomes true when the info dialog was open or a lookup was running at save time. It is
        // used only to pick the load age for the playlist below.
        boolean needShowTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a lookup was in flight when the activity went away. When the
            // framework re-creates managed dialog 3, onPrepareDialog reads this field and starts
            // the lookup again.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needShowTrackInfo = true;
            } else {
                needShowTrackInfo = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Routed through setTrackTitle so that statusText and the view are set together.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every creation, so a restored activity does not auto-start track 0 from
        // refreshList or the service connection.
        refreshPending = false;
        // Skips a new request while the manager is still loading or expanding; in that case the
        // pending PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies the playlist instead.
        if (!Audio269506_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269506_track_types, R.array.Audio269506_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, so a normal start passes one day as the maximum file
                // age; 0 is passed instead while the info dialog is shown or about to be shown.
                loadPlaylistIfStale(!showingTrackInfo && !needShowTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable path: the playlist is built at once from the files, titles,
                // descriptions and types arrays, with the stored shuffle and repeat modes and this
                // class name, and shown straight away without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id string that expandPlaylist assigns, so both ways of building produce
                // playlists with one identity.
                builder.id = "Audio269506/playlist_752433_544913_269506";
                Playlist.PlaylistExpander playlistExpander = builder.addTracks(this, R.array.Audio269506_track_files, R.array.Audio269506_track_titles, R.array.Audio269506_track_descriptions, R.array.Audio269506_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // Only on a fresh start; after recreation these two flags have already been read from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio269506_track_types, R.array.Audio269506_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The options menu does not exist yet in onCreate, so refreshMenuItem is null and this
            // only sets progressWhenReady for onCreateOptionsMenu to act on.
            if (Audio269506_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }
        // Hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, layout);
        // "window" is the value of Context.WINDOW_SERVICE.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to take the control colour from the toolbar theme instead of
        // from an argument.
        applyToolbarTheme(-1);
    }

    /**
     * A toolbar colour of -1 means none was supplied, so the bar background is left alone. The
     * status bar colour is then passed on to become the control tint, with -1 again meaning the
     * theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(statusBarColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * 50 is the request code requestWriteSettingsThenSetAs uses when it opens the system
     * write-settings screen. The result code is ignored and canWriteSettings is checked again: on
     * grant the saved sound type and position continue to the storage step, and otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSetAs(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds both services and registers three receivers, each guarded so that a repeated onStart
     * creates no second binding or registration; onStop releases every one of them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService, so a second onStart before onServiceConnected
        // will not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Unlike the audio service, the cache service bind has no in-flight flag;
        // cacheServiceBound turns true only once the connection callback runs.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter intentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The service is usually not connected yet here, so this disables the seek bar;
        // onServiceConnected calls updateSeekBar again once audioService is set.
        updateSeekBar();
    }

    /**
     * Runs only when returning from the stopped state. For an expandable playlist it reads the
     * manager's saved status: EXPANDED asks for a fresh expansion, and SAVED reloads the file when
     * it is older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio269506_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
     * Stores the list scroll position and a playback snapshot each time the activity leaves the
     * foreground, so refreshList can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio269506_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        // Dropping these references makes the next updateSeekBar look the views up again; a null
        // trackTitleView also makes it refresh the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIndicator();
    }

    /**
     * onSaveInstanceState runs before onDestroy whenever state is saved, so clearing
     * pendingTrackItem here does not lose a lookup that was written to the bundle.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Saves the track info dialog state with the same keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing. Otherwise no
        // value is written, and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Checks the submenu entries that match the stored modes before the menu is shown. The default
     * branch falls into OFF, so any other repeat mode shows "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the share item as a toolbar action with its icon, or removes it, depending on
     * allowShareMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (allowShareMenu) {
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
        // With the refresh item present, a request deferred in progressWhenReady is shown now.
        // Without it, refreshMenuItem is cleared so later indicator calls only set the flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles share, stop, the shuffle and repeat entries, refresh and go-to-current. Anything not
     * handled here is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = true;
        Intent toService;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text example: when the service has a track with now-playing text "Song"
                // and a remote current item with uri u, the text is listening_to("Song") + " " +
                // u. With no service track, the playlist's current item goes through
                // buildNowPlayingText, and an empty result falls back to the app name.
                String url = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        url = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (url.length() > 0) {
                            url += " ";
                        }
                        url += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        url = buildNowPlayingText(currentItem);
                    }
                }
                String listeningTo = (url.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes)) : url;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    toService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(toService);
                }
                break;
            // The shuffle entries change the mode but report unhandled, so the superclass also
            // receives the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                wasHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                wasHandled = false;
                break;
            // The repeat entries act only when a playlist exists; otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    wasHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    wasHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    wasHandled = false;
                }
                break;
            // Stores the scroll position and playback snapshot first, then asks the manager to
            // rebuild the playlist from the resource arrays.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                wasHandled = false;
                break;
        }
        return wasHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 2 is the track info alert. Its inflated view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset, and both OK
     * and cancel clear showingTrackInfo. Dialog 3 is the indeterminate progress shown while a
     * lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes dialog 3, so the
                // next showDialog(3) builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
     * Fills dialog 2 from the trackInfo fields and, for dialog 3, starts the metadata lookup for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The artist, album, year, stream and description sections each have a heading, a
            // divider line and a text. Each section is shown only when its string is non-empty and
            // hidden with GONE otherwise, so an empty string and null behave the same.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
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
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
            // Dialog 3 path. Live streams fetch stream metadata over the network when hasNewHtml
            // accepts the uri, and otherwise show an empty result at once. Other items read tags
            // with AssetInfoTask for bundled assets or FileInfoTask for paths.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (hasNewHtml(item.uri)) {
                        // The item stays pending while the task runs, so onSaveInstanceState can
                        // store it and a recreated activity restarts the lookup.
                        pendingTrackItem = item;
                        MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(AudioResult metadata) {
                                showShoutcastTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String html, int code) {
                            }
                        };
                        // trackInfoTask is set before execute, so cancelling dialog 3 can reach
                        // the task while it is still running.
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showShoutcastTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(AudioResult info) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            // A file that can't be read gives null info: the item's own title, no tags.
                            trackInfoTitle = info != null && info.getSongTitle().length() > 0 ? info.getSongTitle() : item.title;
                            trackInfoAlbum = info != null ? info.album : null;
                            trackInfoArtist = info != null ? info.artist : null;
                            trackInfoYear = info != null ? info.year : null;
                            // An empty stream string hides the stream section, because this path
                            // is for non-live items.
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
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3" as it is.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setShoutcastTrackInfo(item, AudioResult.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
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
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Codes 1, 2 and 3 match the context menu groups and map to ringtone, notification and alarm
     * sounds. A grant applies the sound to the saved position; any other code goes to the
     * superclass. The pending fields are reset in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String defaultString = getString(R.string.Audio269506_activity_title);
        return defaultString;
    }

    /**
     * Builds share text for one item. Example: title "T", album "A", no artist and year "2001"
     * give "T (A, 2001)", and a remote item appends " " plus its uri. An empty title uses the uri
     * alone and a null item uses "". The result is always formatted through the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty, and the present values are joined with ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlaying += artist;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }
                // The remote uri is appended only in the titled branch; an untitled item already
                // uses its uri as the whole text.
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlaying = audioItem.uri;
            } else {
                nowPlaying = "";
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Null or empty messages are ignored, so callers can pass an optional message straight
     * through.
     */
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
     * Asks the manager to read the JSON playlist file if it is no older than cutoffMs.
     * PlaylistManagerReceiver takes the playlist on PLAYLIST_LOADED and reacts to
     * PLAYLIST_NOT_LOADED by expanding from the resource arrays.
     */
    private void loadPlaylistIfStale(long cutoffMs) {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.action.LOAD", null, this, Audio269506_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269506_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", cutoffMs);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static current playlist, which is set before the service starts.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.action.SAVE", null, this, Audio269506_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269506_playlist.json");
        Audio269506_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Registers an empty playlist that carries the id, modes and class name as the template, and
     * passes the four resource array ids for the manager to fill it, saving to the file
     * afterwards. The indicator stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269506_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio269506/playlist_752433_544913_269506";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio269506_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269506_track_files);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269506_track_titles);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269506_track_descriptions);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269506_track_types);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269506_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIndicator();
    }

    /**
     * The trackInfo strings are shared between the lookup callbacks, which fill them,
     * onPrepareDialog, which displays them, and the bundle, which keeps them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose info is being looked up; non-null while dialog 3 is waiting for a result.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, or null. The dialog 3 cancel listener and onDestroy cancel it when
     * present.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in hasNewHtml; when they are equal, the network fetch is
     * skipped and empty metadata is shown.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * Example: item title "Radio" and a metadata song title "Song" give "Radio", two line
     * separators, then "Song". The stream section lists online or offline status (online when
     * status is non-zero), current and unique listeners, peak, maximum and bitrate, one per line.
     * A null result, or one that is the same reference as AudioResult.empty(), leaves the title
     * alone and an empty stream section.
     */
    private void setShoutcastTrackInfo(AudioItem item, AudioResult metadata) {
        if (metadata != null && metadata != AudioResult.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Empty strings hide the artist, album and year sections, which do not apply to streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata task's listener. The task state is cleared at once, and the dialog
     * swap is posted to the handler so it runs on the main thread.
     */
    void showShoutcastTrackInfo(final AudioItem item, final AudioResult metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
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
     * Applies manager results. Loaded and expanded playlists replace the local one but keep the
     * current stored modes, and a missing playlist triggers expansion. An ERROR_EXPANDING status
     * hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean changed = true;
            String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so changed becomes false only when there is no
                // service, or when the service holds a non-null playlist with different content.
                // Example: a service holding no playlist leaves changed true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    changed = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio269506_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist already hands the playlist to the service when it is
                    // connected; the changed branch below sets it again for the same cases.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Writes the loaded playlist back at once, so the file carries the modes just
                    // applied.
                    savePlaylistToFile();
                    if (changed) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this playlist, blinking resumes because the new
                    // activity state starts without it.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    changed = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio269506_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (changed) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden even when the manager had no playlist to give, so the progress never
                // stays up after an expansion finishes.
                hideRefreshIndicator();
            } else if ("com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velvavo.lgusndapplroffln.Audio269506.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateCodeName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
                if (stateCodeName != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateCodeName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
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
     * Runs off the main thread over the playlist, bringing each cache entry's downloaded flag and
     * state in line with the files on disk and with the service. It returns whether anything
     * changed, so onPostExecute can redraw the list. The activity field has to be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio269506 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate;
            if (activity.playlist != null && activity.cacheService != null) {
                // These locals hold the cache-enabled and auto-download settings. A downloaded
                // entry is unmarked unless caching is enabled and its cached file exists. Example:
                // caching on with the file missing unmarks it; caching off unmarks it whether or
                // not the file exists.
                boolean isDeleteAfterPlayChecked = CacheSettings.isCacheEnabled();
                boolean isDownloadQueuedChecked = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, AudioItem.empty() is used in
                    // place of the service's current item, and every state update below also
                    // requires samePlaylist.
                    AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    needUpdate = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cachePath = item.uri;
                            boolean isServiceItem = item.matches(serviceItem);
                            if (activity.cacheService.hasItem(cachePath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cachePath);
                                if (cacheItem.downloaded && !(isDeleteAfterPlayChecked && activity.isCachedFileExisting(cachePath))) {
                                    activity.cacheService.setDownloaded(cachePath, false);
                                    needUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued entries start downloading, but
                                // only for downloadable items that are not live streams.
                                if (isDownloadQueuedChecked && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isServiceItem)) {
                                    activity.cacheService.setStatus(cachePath, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves the entry's state
                            // untouched.
                            if (samePlaylist && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(cachePath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(cachePath, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(cachePath, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the downloaded flags are checked,
                    // since there is no playback state to copy.
                    int itemCount = activity.playlist.size();
                    needUpdate = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cachePath = item.uri;
                            if (activity.cacheService.hasItem(cachePath) && activity.cacheService.getItem(cachePath).downloaded
                                    && !(isDeleteAfterPlayChecked && activity.isCachedFileExisting(cachePath))) {
                                activity.cacheService.setDownloaded(cachePath, false);
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                needUpdate = false;
            }
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onPostExecute(Object value) {
            boolean needUpdate = ((Boolean) value).booleanValue();
            // Skips the redraw when the task was cancelled, found no change or the list is gone.
            if (isCancelled() || !needUpdate || activity.recyclerView == null) {
                return;
            }
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores every service broadcast unless the service holds this playlist, so a service playing
     * another activity's playlist does not move this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                    intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws for a missing or unknown state name; a null extra raises
                    // NullPointerException.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                    switch (playerState) {
                        // Preparing shows the pause button, stops blinking and resets the position
                        // to 0:00 with the service's now-playing text as the title.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop the title is cleared, unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Redrawn after every state change so the rows can show the new playing or
                    // paused state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The extra defaults to 0 when missing, which moves the bar to the start.
                        int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setCurrentTimeText(text);
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track. Example: non-empty text while the service is
                    // stopped and the title is something other than no_track becomes "", which
                    // keeps a stopped player's title blank.
                    String text = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                    String state = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                    if (state != null) {
                        setTrackTitle(state);
                    }
                }
            }
        }
    }

    /**
     * True when the service holds a playlist with the same content as this one, whether or not it
     * is playing; false when either playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Makes the given playlist take over the current track and state of the service's playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist the index copy is skipped, and newPlaylist is handed to the
        // service as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the playlist field before calling, so this compares the service's
                // playlist with newPlaylist's own instance; when they are one object, nothing has
                // to be copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service playing different content keeps its playlist; the return also
                    // skips the state copy and the handover below.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's index can disagree with the service's actual item. In
                    // that case the item is searched in newPlaylist, by item first and then by
                    // uri. Example: index 3 no longer matching the current item leads to a search,
                    // and a miss gives -1.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False for a null or empty path and without a connected cache service; otherwise it checks
     * the service's path for the uri on disk.
     */
    private boolean isCachedFileExisting(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    /**
     * The seek bar is looked up again on each call, because onStop clears the field. It stays
     * disabled unless the service holds this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so the positions from the service and
                    // from the POSITION_CHANGED broadcasts map straight onto progress.
                    int maxProgress = audioService.getDuration();
                    seekBar.setMax(maxProgress);
                    // The title is refreshed from the service only when the title view reference
                    // was dropped, as onStop and playTrackAt do.
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int progress = audioService.getPosition();
                    // A position of -1 is shown as 0:00 at the start of the bar, and a duration of
                    // -1 shows 0:00 as the total.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String text = TimeFormatter.format(progress);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(0);
                        String text = "0:00";
                        setCurrentTimeText(text);
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String text = TimeFormatter.format(duration);
                        setTotalTimeText(text);
                    } else {
                        String text = "0:00";
                        setTotalTimeText(text);
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second polling loop; progressUpdater keeps rescheduling
                        // itself while the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // A user drag seeks the service only when it plays this playlist, while the
                    // time label follows the thumb in either case.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormatter.format(progress);
                            setCurrentTimeText(text);
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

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
     * Blinking starts whenever the blinker exists, even before currentTimeView is known; the tick
     * itself does nothing until the view is set.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the label visible, so the time is not left hidden halfway through a
     * blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Tint for the shuffle and repeat indicators when their mode is off; the modes that are on use
     * controlColor, so the two colours mark on and off.
     */
    private int activeColor = -536870913;

    /**
     * A colour of -1 takes the primary text colour of the toolbar theme, and any other value is
     * used directly. activeColor becomes the theme's secondary text colour, with controlColor
     * passed as the fallback, or controlColor itself when no theme resolves.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            controlColor = color;
        }
        activeColor = controlColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(controlColor);
        }
    }

    /**
     * SEQUENTIAL and any other non-shuffle mode show the shuffle icon in activeColor; SHUFFLE only
     * changes the tint to controlColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(shuffleIcon);
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(repeatIcon);
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in activeColor, ONE_TRACK the repeat-one icon, and ALL_TRACKS the
     * repeat icon, both of these ending in controlColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(repeatIcon);
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    int resId = R.drawable.ic_repeat_one_black_24dp;
                    Drawable repeatOneIcon = getResources().getDrawable(resId);
                    indicator.setImageDrawable(repeatOneIcon);
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    resId = R.drawable.ic_repeat_black_24dp;
                    Drawable repeatAllIcon = getResources().getDrawable(resId);
                    indicator.setImageDrawable(repeatAllIcon);
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(repeatIcon);
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local playlist and, when connected, on the service's playlist,
     * shuffling each when the mode is SHUFFLE. The service playlist is shuffled only when its
     * order differs from the local one, so a shared or matching list keeps one order. The mode is
     * stored under PLAYLIST_MODE for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicelist = null;
        if (audioService != null) {
            servicelist = audioService.getPlaylist();
        }
        if (servicelist != null) {
            servicelist.shuffleMode = shuffleMode;
            if (servicelist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicelist.hasSameOrder(playlist)) {
                        servicelist.shuffle();
                    }
                } else {
                    servicelist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call that follows reads the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service receives the mode through its setter, the local playlist through its field. The
     * preference under REPEAT_MODE is what getRepeatMode and onPrepareOptionsMenu read back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The argument says whether the caller believes playback is running. The pause button shows
     * only when that holds and the service holds this playlist, and the play button shows
     * otherwise, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean enabled) {
        boolean playing = false;
        if (enabled && isPlayingThisPlaylist()) {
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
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
     * statusText is updated even when the view cannot be found, so the saved state still carries
     * the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Expands the refresh item's action view as the progress indicator. Without the item, the
     * request is kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Creates the adapter the first time and afterwards swaps its playlist, then scrolls to the
     * row stored by savePlaybackState, with 0 when none is stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269506);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // With refreshPending set and a service connected, track 0 starts when the service is
            // stopped, or when it is paused on another playlist; a service paused on this playlist
            // is left alone.
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    int trackIndex = 0;
                    playTrackAt(trackIndex);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL. Enum.valueOf throws for an unknown
     * stored name, and the playlist and service fallbacks are reached only when the preferences
     * object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same as getShuffleMode, for the REPEAT_MODE key with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Stores the first completely visible row, or 0 when no row is completely visible, plus the
     * playlist's playback state and current index, in the activity's private preferences. Nothing
     * is written before layoutManager exists.
     */
    private void savePlaybackState() {
        int listIndex = -1;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The cache sync started on each cache service connection; onStop cancels it and clears the
     * field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Sets the local index and reads the item through the adapter; with no adapter or no item
     * nothing is sent. The service gets the playlist with auto-play off, then a play intent
     * carrying the index. A null trackTitleView makes the next updateSeekBar fetch the new title.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? ((PlaylistAdapter) adapter).getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Class<?> serviceClass = audioService.getClass();
                final String action = audioService.getPlayAction();
                final Intent intent = new Intent(action, null, this, serviceClass);
                intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;
                // When not yet bound, the play intent itself is used to bind, and
                // onServiceConnected then updates the seek bar; otherwise it is updated straight
                // away.
                if (!serviceBound) {
                    serviceBinding = true;
                    ServiceConnection connection = audioServiceConnection;
                    bindService(intent, connection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Service connection callbacks. The binder exposes the service through serviceRef, and the
     * activity works with it directly from then on.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist with auto-play off. If the service already
                // holds the same content, the activity and adapter adopt the service's instance,
                // so index, order and state changes act on one shared object; different content is
                // left as it is.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }
                if (refreshPending) {
                    int trackIndex = 0;
                    playTrackAt(trackIndex);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            String cacheName = "Audio269506_cache.dat";
            cacheService.selectCache(cacheName);
            // Bring the cache states of the playlist's items in line with the loaded index
            cacheSyncTask = new CacheSyncTask();
            // The activity reference has to be set before execute, because doInBackground reads
            // every field through it.
            cacheSyncTask.activity = Audio269506.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * True for a non-null uri that differs from lastBadHtml. Example: a null uri gives false, and
     * so does a uri equal to lastBadHtml.
     */
    private boolean hasNewHtml(String url) {
        boolean result = url != null && !url.equals(lastBadHtml);
        return result;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true; from API
     * 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int audioType) {
        String name;
        switch (audioType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + audioType);
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
        }
        return name;
    }

    /**
     * Returns true when no TelephonyManager is available, and false only when it reports
     * PHONE_TYPE_NONE; ringtone entries and requests depend on it.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so external storage must be mounted.
     * The position must be valid, live streams are refused, and ringtones are refused on devices
     * without telephony. Each refusal shows a toast; otherwise SetRingtoneService receives the
     * item, the playlist folder and the sound type.
     */
    private void setAsRingtoneOrSound(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The code and position are stored first, so onRequestPermissionsResult can finish the
     * request. The same 1/2/3 code doubles as the permission request code, which lets the result
     * map back to a sound type. With the permission already held, the sound is set at once and the
     * pending values are cleared.
     */
    private void requestStorageThenSetAs(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            int stringId = R.string.file_save_permission_request;
            // When a rationale is due, it is shown first and the permission is requested only
            // after a positive answer; a negative answer or a cancel clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(stringId);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Audio269506.this, permissions, pendingRequestCode);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(Audio269506.this, permissions, pendingRequestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks for confirmation, then opens the system screen for changing system settings for this
     * package with request code 50. onActivityResult checks the permission again and continues
     * with the storage step.
     */
    private void requestWriteSettingsThenSetAs(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        int stringId = R.string.write_settings_permission_request;
        String message = getString(stringId);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI selects this app's own entry on the write-settings
                        // screen.
                        intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                        int requestCode = 50;
                        startActivityForResult(intent, requestCode);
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
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 when there is no
     * playlist. Previous and next go to the service when it holds this playlist; otherwise they
     * only move the local selection and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonId = v.getId();
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final String action = audioService.getPlayAction();
                    Class<?> serviceClass = audioService.getClass();
                    final Intent play = new Intent(action, null, this, serviceClass);
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    play.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", position);
                    play.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    startService(play);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    final String action = audioService.getPauseAction();
                    Class<?> serviceClass = audioService.getClass();
                    final Intent pause = new Intent(action, null, this, serviceClass);
                    startService(pause);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    final String action = audioService.getStopAction();
                    Class<?> serviceClass = audioService.getClass();
                    final Intent stop = new Intent(action, null, this, serviceClass);
                    startService(stop);
                }
            } else if (buttonId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final String action = audioService.getPreviousAction();
                    Class<?> serviceClass = audioService.getClass();
                    final Intent prev = new Intent(action, null, this, serviceClass);
                    startService(prev);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String text = getString(R.string.error_no_playlist);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final String action = audioService.getNextAction();
                    Class<?> serviceClass = audioService.getClass();
                    final Intent next = new Intent(action, null, this, serviceClass);
                    startService(next);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String text = getString(R.string.error_no_playlist);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String text = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
                } else {
                    String text = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String text;
                switch (repeatMode) {
                    case OFF:
                        text = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                        break;
                    case ONE_TRACK:
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                        break;
                    case ALL_TRACKS:
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, text);
                        break;
                }
            }
        }
    }

    private static String getEventName() {
        String prefix = "Audio";
        String activityId = prefix.toLowerCase();
        String eventName = activityId + "_event";
        return eventName;
    }

    /**
     * Negative positions are ignored, so only real rows start playback.
     */
    @Override
    public final void onItemClick(int position) {
        int trackIndex = position;
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries the row position as its item id and the action as its group id (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. The
     * ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position and -1 passes the item to the superclass. Groups 1 to 3 go
     * through the write-settings step first when it is missing, then through storage.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestStorageThenSetAs(1, position);
                        } else {
                            requestWriteSettingsThenSetAs(1, position);
                        }
                    }
                    break;
                case 2:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestStorageThenSetAs(2, position);
                        } else {
                            requestWriteSettingsThenSetAs(2, position);
                        }
                    }
                    break;
                case 3:
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestStorageThenSetAs(3, position);
                        } else {
                            requestWriteSettingsThenSetAs(3, position);
                        }
                    }
                    break;
                case 4:
                    if (allowShare) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                String listeningTo = (text.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes)) : text;
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                String errorText = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String text = getString(R.string.error_no_playlist);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live item, with auto-play on or
                // off. They call the bound cache service or, when unbound, start it with a
                // DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                final Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) act only when the service holds this playlist and the
                // position is valid.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position);
                        if (samePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final String action = audioService.getPauseAction();
                            Class<?> serviceClass = audioService.getClass();
                            final Intent pause = new Intent(action, null, this, serviceClass);
                            startService(pause);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position);
                        if (samePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final String action = audioService.getStopAction();
                            Class<?> serviceClass = audioService.getClass();
                            final Intent stop = new Intent(action, null, this, serviceClass);
                            startService(stop);
                        }
                    }
                    break;
                // Restart (18) seeks the service to 0 when it holds this playlist and resets the
                // stored progress for the item's uri; the rows are redrawn only when something
                // changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean modifiedCache = false;
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position);
                        if (samePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            modifiedCache = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                modifiedCache = true;
                            }
                        }
                        if (modifiedCache) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the item's cached file, through the bound cache service or a
                // DELETE intent when unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Yes and no share one listener, which tells them apart by the button code; a cancel goes to
     * the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Polls the service position once a second. A position of -1 shows 0:00, and ProgressBar
     * clamps a -1 progress to its minimum. The loop stops once the service is no longer playing or
     * the seek bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String text = TimeFormatter.format(progress);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(progress);
                        String text = "0:00";
                        setCurrentTimeText(text);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the label and flips blinkVisible; until currentTimeView is
            // known the tick changes nothing.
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

}
