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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for every player button found in onCreate, and as the row click and
 * row context-menu listener that refreshList passes to PlaylistAdapter.
 */
public class Audio269472 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean sRetainedFlag = true;

    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();  // Used for isParentReachable().

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Scroll offset of the track-info dialog's ScrollView. onSaveInstanceState captures it only
     * while that dialog is showing, onPrepareDialog reapplies it after layout, and every path that
     * fills in new track info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2. onPrepareDialog hides the heading, line
     * view and text of any that is null or empty, and all of them survive recreation through the
     * saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is fetching. It is non-null only between the context-menu request
     * and the result, and a restored non-null value makes onCreate treat track info as being
     * shown.
     */
    AudioItem trackInfoItem;
    /**
     * Background task behind dialog 3, kept so that cancelling the dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's URI by isNewTrackInfoHtml, and a match skips the metadata fetch.
     * It is carried across recreation under the LastBad7Html key and is volatile, so a write on
     * one thread is visible to readers on others.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not yet resolved. onCreate fills it once per instance, and it is passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int appLabelRes = -1;

    /**
     * Action (1 ringtone, 2 notification, 3 alarm) and playlist row waiting for a permission
     * grant; -1 in either means nothing is pending. The request methods set both, and both are
     * cleared once the grant flow finishes or is declined.
     */
    private int pendingSettingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether onStop saves, onRestart reloads, and the refresh item appears.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or audio-service connection that finds both a playlist and a
     * service starts track 0. onCreate resets it to false on every creation.
     */
    private boolean pendingRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private int toolbarColor;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Guards binding in onStart and unbinding in onStop for the cache service. Only
     * cacheServiceConnection sets it.
     */
    private boolean cacheServiceBound;
    /**
     * Records a refresh-progress request made before the menu's refresh item existed.
     * onCreateOptionsMenu replays the request, and the flag is saved under
     * StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh item in the options menu. It is set only when the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Playlist shown in the list. After the service connects it may be the very instance the
     * service plays, so cursor and mode changes made here can reach playback directly.
     */
    private Playlist playlist;
    private CacheSession cacheHolder;
    private SeekBar seekBar;
    private PlayerType playerType = PlayerType.STREAM;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Last text written to the track title. It is saved and restored so the title survives
     * recreation, and the Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStateTask cacheStateTask;
    /**
     * One reusable Toast, so repeated mode taps replace the message instead of queueing new
     * toasts.
     */
    private Toast toast = null;
    private int themeColor = 0xdfffffff;    // Neutral color
    private int themeTintColor = 0xdfffffff;    // Neutral color derived from current base and toolbar theme,
    //    control backgrounds will be tinted to this color.
    private boolean serviceBound = false;
    /**
     * Stops onStart from binding twice before onServiceConnected sets serviceBound. onStop clears
     * it after unbinding so the next start binds again.
     */
    private boolean serviceBindRequested = false;
    /**
     * These switches decide which ringtone, notification, alarm and share entries the context menu
     * and options menu offer.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blink runnable applies on its next tick; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so runnables posted to it run on the thread that built
     * the activity, where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Content view of dialog 2, kept so that onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be up. Its OK button and cancel clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Rotation of the default display read in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    // Toggles the visibility of the current time text.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the pending visibility and then flips the flag, so successive ticks
        // alternate between visible and invisible. Nothing happens until the current-time view has
        // been looked up by setCurrentTimeText or the state handlers.
        public void run() {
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
     * Builds the controls and restores saved dialog and progress state. It then picks how to get
     * the playlist: through the manager's load or expand flow when the playlist is expandable, or
     * directly from resource arrays otherwise. Service binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setToolbarTitle(R.string.Audio269472_activity_title);

        // Get the ViewStub and replace with the controls
        ViewStub stub = findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. Passing -1 leaves the inflated root
        // with the id from its own layout, and if inflation yields nothing the stub is hidden.
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons later swaps their
        // visibility. The other buttons only need this activity as their listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio269472.this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio269472.this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audio269472.this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audio269472.this);
        }
        ImageButton shuffleIndicatorButton = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(Audio269472.this);
        }
        ImageButton repeatIndicatorButton = findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(Audio269472.this);
        }

        // The layout must contain the recycler view, because it is used here and in the click
        // handlers without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appLabelRes is loaded only once per instance.
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelResource(this);
        }

        boolean restoredTrackInfoBeingShown = false;

        // Every key read here must match a key written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoredTrackInfoBeingShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfoBeingShown;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track whose info was still being fetched counts as info being shown, which makes
            // the playlist load below pass a maximum age of 0.
            if (trackInfoItem != null) {
                restoredTrackInfoBeingShown = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also stores the text back into statusText and looks up the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // When the manager is neither loading nor expanding, this activity starts the work itself.
        // Otherwise it only restores flags and the progress indicator and waits for the manager's
        // broadcast.
        if (!Audio269472_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269472_track_types, R.array.Audio269472_track_files);
            if (playlistExpandable) {
                // Try loading the existing playlist
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day and still fits in an int
                // before widening to long. A restored info dialog passes 0 instead.
                long maxAgeMs = (restoredTrackInfoBeingShown ? 0 : (24 * 60 * 60 * 1000));
                loadPlaylistIfStale(maxAgeMs);
            } else {
                // Prebuilt playlist, just load directly from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Sets the same id, source and class name that expandPlaylist uses, and takes the
                // shuffle and repeat modes from preferences.
                expander.id = "Audio269472/playlist_752433_544913_269472";
                expander = expander.addTracks(this, R.array.Audio269472_track_files, R.array.Audio269472_track_titles, R.array.Audio269472_track_descriptions, R.array.Audio269472_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                // The playlist must be set before refreshList, which hands it to the adapter.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Playlist is being loaded or expanded.
            if (savedInstanceState == null) {
                // These are recomputed only on a fresh start; after recreation the values restored
                // from the bundle are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio269472_track_types, R.array.Audio269472_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Loading alone shows no progress; only an expand shows it.
            if (Audio269472_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();  // Swap to the Progress bar
            }
        }

        // Make volume controls change the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text color from the toolbar theme, because no toolbar
        // swatch is known yet.
        applyThemeColors(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Receives the toolbar swatch. A toolbarColor of -1 leaves the controls' background unchanged,
     * while darkColor (which may also be -1) goes straight to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int darkColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(darkColor);
    }

    /**
     * Computes themeColor and themeTintColor and paints the controls. Play, pause, prev, next and
     * the time and title texts get themeColor, while the shuffle and repeat indicators get the
     * tint. A darkColor of -1 means no swatch, so the toolbar theme's primary text color is used;
     * if that theme attribute does not resolve, the previous themeColor stays.
     */
    private void applyThemeColors(int darkColor) {
        // First get the theme color to apply to controls, either base
        // or dark depending on user's choice.
        if (darkColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.themeColor = darkColor;
        }

        // Get the tint color, usually lighter than the text color.
        themeTintColor = this.themeColor;
        // The tint starts equal to themeColor and changes only when a toolbar theme resolves. For
        // example, with no toolbar_theme attribute both colors end up the same.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeTintColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),   // Base
                    this.themeColor
            );     // Tint color generated from base and text
        }

        // First do the MusicControl viewgroup and its children.
        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            // SRC_IN keeps the icon's shape and replaces its color with the given one.
            iv.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            // Usually this will be the same color as the repeat off icon.
            iv.setColorFilter(themeTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(themeTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the material key.
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269472_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Yields audio_event: the lowercased type name followed by _event.
     */
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds both services, registers the three receivers and refreshes the
     * seek bar. The audio bind and each receiver registration are guarded, so a repeated onStart
     * without an onStop does not repeat them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the Audio service
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;  // Ensure it occurs only once in startup procedure.
                // BIND_AUTO_CREATE creates the service if it is not running. serviceBound is set
                // only later, when audioServiceConnection is called back.
                Intent audioIntent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null,
                        this, AudioService.class);
                audioIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // When connected, cacheServiceConnection sets cacheServiceBound and starts CacheStateTask.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The actions listed here must match the strings tested in AudioServiceReceiver.onReceive.
        // Each receiver field also serves as the registered flag that onStop checks before
        // unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // These five actions are the ones PlaylistManagerReceiver tells apart.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects, this only finds the seek bar and disables it.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and a playback snapshot each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;   // Mark that onRetainCustomNonConfigurationInstance() has not
        //  been called yet.
    }

    /**
     * Tears down everything onStart set up. First it saves an expandable playlist, unless the
     * manager is already saving or expanding one.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio269472_PlaylistManager.isSavingOrExpanding(this)) {
                // savePlaylist publishes the current playlist to the manager before starting the
                // save.
                savePlaylist();
            }
        }

        // Cancelling the cache task keeps its background pass from running on against a cache
        // service that is about to be unbound.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Clearing serviceBindRequested lets the next onStart bind again.
            serviceBindRequested = false;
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

        // Dropping these view references makes setTrackTitle and updateSeekBar look them up again
        // after a restart. A null seekBar also ends the seekBarUpdater loop.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * True only when the service and a local playlist both exist and the service's playlist
     * isSameAs the local one. AudioServiceReceiver, the seek bar and the play/pause logic all
     * depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every key that onCreate reads back. The scroll offset is read live from the dialog
     * view only while dialog 2 is showing; otherwise no TrackInfoScrollY key is written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any running track-info task and stops blinking. The service reference is dropped
     * here, while unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        audioService = null;
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items according to their
     * flags, and remembers the refresh item in refreshMenuItem for the progress methods.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retval;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share option must show icon
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(com.velvavo.lgusndapplroffln.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.velvavo.lgusndapplroffln.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.velvavo.lgusndapplroffln.R.id.share);
        }

        // Enable the refresh progress indicator if using a playlist that needs it
        if (needRefreshAction) {
            // If progress was requested before the menu existed, it starts now that the item is
            // available.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            // With no refresh item, showRefreshProgress can only record a request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        retval = super.onCreateOptionsMenu(inflater, menu, false);

        return (retval);
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the stored shuffle and
     * repeat modes. Any shuffle mode other than SEQUENTIAL checks the on entry, and an unlisted
     * repeat mode falls to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean retval;

        MenuItem shuffleItem = menu.findItem(com.velvavo.lgusndapplroffln.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int id = com.velvavo.lgusndapplroffln.R.id.shuffle_mode_off;
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = com.velvavo.lgusndapplroffln.R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.velvavo.lgusndapplroffln.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = com.velvavo.lgusndapplroffln.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.velvavo.lgusndapplroffln.R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = com.velvavo.lgusndapplroffln.R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        retval = true;
        retval = super.onPrepareOptionsMenu(menu);

        return retval;
    }

    /**
     * Handles the refresh, mode, stop, go-to-current and share items. Items this switch leaves
     * unconsumed go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;

        int itemId = item.getItemId();
        switch (itemId) {
            // Refresh saves the scroll position first, then asks the manager to expand again and
            // shows progress.
            case com.velvavo.lgusndapplroffln.R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                eventKey();
                getActivityTitleForAnalytics();

                retval = true;
                break;
            }

            case com.velvavo.lgusndapplroffln.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case com.velvavo.lgusndapplroffln.R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case com.velvavo.lgusndapplroffln.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            case com.velvavo.lgusndapplroffln.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            case com.velvavo.lgusndapplroffln.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;

            case com.velvavo.lgusndapplroffln.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio269472.this, audioService.getClass()));
                }
                retval = true;
                break;

            case com.velvavo.lgusndapplroffln.R.id.goto_current_track: {
                Toast.makeText(this, com.velvavo.lgusndapplroffln.R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;
            }

            // The share text comes from the service's current track when it has one, otherwise
            // from the playlist's current item, and finally from the app name. For example, a
            // remote current item titled X gives the listening_to text for X, then a space and the
            // item URI.
            case com.velvavo.lgusndapplroffln.R.id.share:
                String nowPlayingText = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder title is never shared.
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(com.velvavo.lgusndapplroffln.R.string.no_track)))) {
                        nowPlayingText = getString(com.velvavo.lgusndapplroffln.R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audioItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Reached when neither source yields text, for example when the service has no
                // track and the playlist index is -1.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.velvavo.lgusndapplroffln.R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                retval = true;
                break;
        }

        return (retval || super.onOptionsItemSelected(item));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses to open the system
     * write-settings screen. On return, a granted setting resumes the stored action with the
     * storage-permission step, while a refusal clears the pending pair.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingSettingType != -1) && (pendingTrackIndex != -1)) {
                        requestWriteStoragePermission(pendingSettingType, pendingTrackIndex);
                    }
                } else {
                    pendingSettingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    /**
     * Dispatches player controls by view id. Every service command is sent as a startService
     * intent built from an action string the service itself provides.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the local playlist to the service and starts at the playlist's
                // current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                        Audio269472.this, audioService.getClass());
                audioIntent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                startService(audioIntent);

                eventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        Audio269472.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        Audio269472.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, it moves between tracks itself. Otherwise
            // only the local cursor moves, and the list is redrawn to show it.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        Audio269472.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.velvavo.lgusndapplroffln.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.velvavo.lgusndapplroffln.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode, and shows a
            // toast naming the new state.
            Playlist.ShuffleMode mode = loadShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.velvavo.lgusndapplroffln.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.velvavo.lgusndapplroffln.R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Off->single->all-> off
            Playlist.RepeatMode mode = loadRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.velvavo.lgusndapplroffln.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.velvavo.lgusndapplroffln.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.velvavo.lgusndapplroffln.R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            eventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its group id for the action and its item id for the row position, which
     * onContextItemSelected reads back: group 6 is track info, 1 ringtone, 2 notification sound, 3
     * alarm sound and 4 share. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, com.velvavo.lgusndapplroffln.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.velvavo.lgusndapplroffln.R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // The ringtone entry is offered only on devices that have a phone radio.
                if (isPhoneNetworkAvailable()) {
                    menu.add(1, position, Menu.NONE, com.velvavo.lgusndapplroffln.R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, com.velvavo.lgusndapplroffln.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, com.velvavo.lgusndapplroffln.R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, com.velvavo.lgusndapplroffln.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the group id as the action and the item id as the playlist index. An item id of -1
     * belongs to a menu not built by onCreateItemContextMenu and goes to the base class, as does
     * any unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean retval = true;

        if (index == -1) {
            retval = super.onContextItemSelected(item);
        } else {
            int itemId = item.getGroupId();
            switch (itemId) {
                // Groups 1 to 3 need the write-settings grant first on API 23 and later. Once it
                // is granted, the storage-permission step follows, and finally setTrackAs.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    Intent shareIntent = null;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(com.velvavo.lgusndapplroffln.R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, com.velvavo.lgusndapplroffln.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.velvavo.lgusndapplroffln.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live item, either through the
                // bound cache service or, when it is unbound, through a DOWNLOAD start intent.
                // Group 11 asks for autoplay and 12 does not.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent audioIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    audioIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                    audioIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                    startService(audioIntent);
                                }
                                eventKey();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent audioIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    audioIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                    audioIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                                    startService(audioIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the selected track.
                case 14:
                    playTrack(index);

                    eventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);

                    eventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop (groups 16 and 17) act only when the service is playing this
                // playlist and the chosen row is its current track.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        boolean doPlay = playlist.isSameAs(audioService.getPlaylist());
                        // Only pause if it is the playlist's currently playing track
                        if (doPlay) {
                            doPlay = playlist.isCurrentIndex(index);
                        }
                        if (doPlay) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(), null,
                                    Audio269472.this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean doStop = playlist.isSameAs(audioService.getPlaylist());
                        // Only stop if it is the playlist's currently playing track
                        if (doStop) {
                            doStop = playlist.isCurrentIndex(index);
                        }
                        if (doStop) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(), null,
                                    Audio269472.this, audioService.getClass()));
                        }
                    }
                    break;
                // Group 18 resets the row's stored progress to 0. If the row is the service's
                // current track, the player is also rewound. The list is redrawn whenever anything
                // was reset; a non-current row with no cache service changes nothing.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean doReset = playlist.isSameAs(audioService.getPlaylist());
                        // Also rewind the player if it is the playlist's currently playing track
                        if (doReset) {
                            doReset = playlist.isCurrentIndex(index);
                        }
                        if (doReset) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            doReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            doReset = true;
                        }
                        if (doReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 6 stores the item and opens progress dialog 3, whose onPrepareDialog
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 19 deletes the cached file, through the bound service or through a DELETE
                // start intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent audioIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                audioIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                startService(audioIntent);
                            }
                        }
                    }
                    break;
                default:
                    retval = super.onContextItemSelected(item);
                    break;
            }
        }
        return retval;
    }

    /**
     * Moves the local cursor to index. If the adapter has an item there and a service exists, it
     * gives the service this playlist and a PLAY intent for that index. Clearing trackTitleView
     * makes the next updateSeekBar write the service's now-playing text, and if the service is not
     * bound the same intent is also used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // Without a service the cursor moves but nothing plays.
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                        Audio269472.this, audioService.getClass());
                audioIntent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", index);
                startService(audioIntent);

                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();  // Sets trackTitle
                }
            }
        }
    }

    /**
     * The text is stored in statusText before the view is touched, so it is saved even while the
     * view is missing.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Looks the view up lazily and caches it; if the controls layout has no such view, the text is
     * simply dropped.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Pause shows only while the service is playing this playlist; in every other case play shows,
     * even when another playlist is playing elsewhere.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean displayPause = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the service's
     * current track where the lists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service holds a different
        // playlist, the method returns before setPlaylist and the service keeps playing its own
        // list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very list instance, the index search below
                // is skipped. Only the playback state is copied over.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Worked case: if slot 3 of the service's list still holds the service's
                    // current item, 3 is kept and set on the new list. If the index is -1 or that
                    // slot now holds another item, the current item is looked up in the new list
                    // first as an item and then by URI; a miss leaves -1 and no index is set.
                    int index = servicePlaylist.getCurrentIndex();
                    // Use the service's current item to find its clone in the newly
                    // loaded playlist.
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Always force the PlaybackState to the service playlist
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, in which case the service simply
            // takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's broadcasts. A loaded or expanded playlist replaces the local one with
     * the manager's static current playlist, reapplies the stored modes, syncs with the service
     * and redraws. A failed load triggers an expand, and an expand error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the playlist shown before the replacement. It is false when the
                // service is absent or already plays a different non-null playlist, so such a
                // service is not handed this list again below.
                boolean playingPlaylistMayHaveChanged = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    playingPlaylistMayHaveChanged = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio269472_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stored preferences override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded list is saved again after its modes have been reapplied.
                    savePlaylist();

                    if (playingPlaylistMayHaveChanged) {
                        audioService.setPlaylist(playlist);  // Make copy for service
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Do blink
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        // A paused service that is playing this list starts the blinking time
                        // display.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found nothing usable falls back to expanding from resources.
                expandPlaylist();
            } else if ("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as for a loaded playlist, but without saving here, because the
                // expand request already asks the manager to save. The progress indicator is
                // hidden even when no playlist comes back.
                boolean playingPlaylistMayHaveChanged = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    playingPlaylistMayHaveChanged = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio269472_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playingPlaylistMayHaveChanged) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);  // Make copy for service
                            audioService.startIndex = 0;
                        }
                    }
                }

                hideRefreshProgress();
            } else if ("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name, since valueOf rejects
                // any other string. Only ERROR_EXPANDING has a visible effect.
                String statusString = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service is playing this
     * activity's playlist; broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
                    String playerStateString = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                    int actualPlayerType =
                            intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateString);
                    switch (state) {
                        // Preparing shows the pause button and resets the time to 0:00 before
                        // playback actually starts.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Stopped finds the seek bar again if needed, resets the time, stops
                        // blinking, and blanks the title unless it already reads no_track. After
                        // the switch the list is redrawn for every state.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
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
                    // Position updates are dropped while seekBar is null, for example after onStop
                    // has cleared it.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked when the service is
                    // stopped and the title already shows something other than no_track, which
                    // matches the Stopped handling above.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                    // An error replaces the title; a missing message leaves the title as it is.
                    String errorString = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                    if (errorString != null) {
                        setTrackTitle(errorString);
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
     * On connect, reconciles the two playlists. A service with no playlist, or an empty one, gets
     * the local list. A service already playing the same playlist has its instance adopted locally
     * and by the adapter, so both sides then share one object. A service playing a different list
     * is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The service runs in our own process, so its binder hands out the
            // service object directly.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A paused service starts the blinking time display right away.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter must point at the adopted instance as well, or its rows
                        // would keep reading the replaced one.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A refresh that was waiting for the service plays track 0 now.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are redrawn from preferences whether or not a playlist exists.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Selects this activity's cache file before starting CacheStateTask, which reads the cache
     * through this service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The service runs in our own process, so its binder hands out the
            // service object directly.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("Audio269472_cache.dat");
            // Bring the cache states of the playlist's items in line with the loaded cache
            cacheStateTask = new CacheStateTask();
            // The task reads the activity's fields, so activity must be set before execute.
            cacheStateTask.activity = Audio269472.this;
            cacheStateTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Stores the first fully visible row, saving -1 (for example when no row is fully visible) as
     * 0, together with the playlist's playback state name and current index. refreshList reads
     * listIndex back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            // getPreferences uses a file private to this activity class, separate from the
            // AudioActivity file that holds the shuffle and repeat modes.
            SharedPreferences prefs = Audio269472.this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // Save other things
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // stops.
                    editor.commit();
                }
            }
        }
    }

    /**
     * For expandable playlists, refreshes the ad and reruns the manager step that matches its
     * status: EXPANDED expands again, and SAVED reloads with a one-day maximum age. Any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio269472_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Loads the saved playlist from storage unless it is older than the given age.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // The file name must match the one savePlaylist and expandPlaylist use. The result arrives
        // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.action.LOAD", null,
                this, Audio269472_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269472_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static current playlist rather than the intent,
     * so it must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.action.SAVE", null,
                this, Audio269472_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269472_playlist.json");
        Audio269472_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries the id, source, modes and class name,
     * then passes the resource array ids for files, titles, descriptions and types. The manager
     * saves after expanding and answers with PLAYLIST_EXPANDED or ERROR, and progress shows until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio269472_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio269472/playlist_752433_544913_269472";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio269472_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", com.velvavo.lgusndapplroffln.R.array.Audio269472_track_files);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", com.velvavo.lgusndapplroffln.R.array.Audio269472_track_titles);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.velvavo.lgusndapplroffln.R.array.Audio269472_track_descriptions);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.velvavo.lgusndapplroffln.R.array.Audio269472_track_types);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269472_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * The preference wins. The stored string must be a ShuffleMode name, and SEQUENTIAL applies
     * when none is stored. Because valueOf either returns a constant or throws, the playlist and
     * service fallbacks run only when getSharedPreferences yields null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences appPrefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
        if (appPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
        return (shuffleMode);
    }

    /**
     * Uses the same scheme as loadShuffleMode for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences appPrefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
        if (appPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
        return (repeatMode);
    }

    /**
     * On the first call, creates the adapter with this activity as context and as both listeners;
     * after that it only swaps in the current playlist. It then scrolls to the saved listIndex,
     * which is 0 if none was saved.
     */
    private void refreshList() {
        int index = -1;

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio269472
                        )
                );
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = Audio269472.this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh auto-plays track 0 when the service is stopped, or when it is
            // paused on some other playlist. It stays pending until both a playlist and a service
            // exist.
            if (pendingRefresh) {
                if ((playlist != null) && (audioService != null)) {
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrack(0);
                    }

                    pendingRefresh = false;
                }
            }
        }
    }

    /**
     * Shuffle on paints the icon in the full theme color. Off restores the plain shuffle icon in
     * the lighter tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageView iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                iv.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
            } else {
                iv.setImageDrawable(getResources().getDrawable(com.velvavo.lgusndapplroffln.R.drawable.ic_shuffle_black_24dp));
                iv.setColorFilter(themeTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Repeat one and repeat all use the full theme color with their own icons, while off uses the
     * repeat icon in the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(com.velvavo.lgusndapplroffln.R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(com.velvavo.lgusndapplroffln.R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    iv.setImageDrawable(getResources().getDrawable(com.velvavo.lgusndapplroffln.R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(themeTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Before API 23 (M) there is no write-settings grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Settings.System.canWrite(this));
    }

    /**
     * Returns true when no TelephonyManager is available. PHONE_TYPE_NONE marks a device with no
     * voice radio, such as a data-only tablet.
     */
    private boolean isPhoneNetworkAvailable() {
        boolean returnValue = true;

        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            returnValue = (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return (returnValue);
    }

    /**
     * Needs the bound cache service and a non-empty URI; the file path comes from the service.
     */
    private boolean isCacheFileAvailable(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Refresh item from the current options menu, or null when the menu is not built yet or has no
     * refresh item.
     */
    private android.view.MenuItem refreshMenuItem;

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * refreshInProgress so that onCreateOptionsMenu starts the progress later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Progress should start as soon as the action bar is created.
            refreshInProgress = true;
        }
    }

    /**
     * Works with or without a menu item, and always clears the pending flag.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    // Reschedules itself every 1000mS while the player is playing.
    private Runnable seekBarUpdater = new Runnable() {
        // Reads the service position and shows 0:00 for -1. It reposts itself after 1000 ms only
        // while the service is playing and the seek bar is alive, so pausing or onStop ends the
        // loop.
        public void run() {
            if (audioService == null) {
            } else {
                if (seekBar == null) {
                    // Expected because view is destroyed on orientation changes and
                    // must be re-inflated when Activity restarts.
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up again on each call, because the view is rebuilt with the activity. The
     * bar is disabled unless the service is playing this playlist. Otherwise max becomes the
     * duration, the position and total texts are set (with -1 shown as 0:00), the once-per-second
     * updater starts while playing, and dragging seeks the service.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Writes the title only after trackTitleView has been cleared, for example by
                    // playTrack or onStop.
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
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist. Programmatic
                        // setProgress calls also land here with fromUser false and are ignored.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar tracker) {
                    }

                    public void onStopTrackingTouch(SeekBar tracker) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Dialog 2 shows the collected track info in an inflated view kept in trackInfoView. Dialog 3
     * is an indeterminate progress dialog shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;
        switch (id) {
            case 2:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3: {
                ProgressDialog trackInfoProgressDialog = new ProgressDialog(Audio269472.this);
                dialog = trackInfoProgressDialog;
                trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoProgressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so its
                // next showing is built from scratch.
                trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * Runs on every showDialog. For dialog 2 it fills the kept view; for dialog 3 it starts the
     * fetch, so showing the progress dialog is what triggers loading.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing title shows track_has_no_title. Each section below hides its
                        // heading, line view and text together when its value is empty.
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                            tv.setText(getString(R.string.track_has_no_title));
                        } else {
                            tv.setText(trackInfoTitle);
                        }
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the layout is done
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                if (trackInfoItem != null) {
                    AudioItem item = trackInfoItem;
                    if (item != null) {
                        // Live streams fetch server metadata unless their URI matches lastBadHtml;
                        // in that case an empty result is shown without fetching.
                        if (item.type.isLive()) {
                            // Get the track info from the stream
                            if (isNewTrackInfoHtml(item.uri)) {
                                trackInfoItem = item;
                                MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
                                    public void onError(String html, int code) {
                                    }

                                    public void onResult(AudioResult metadata) {
                                        showTrackInfo(item, metadata);
                                    }
                                });
                                trackInfoTask = task;
                                task.execute(item.uri);
                            } else {
                                showTrackInfo(item, AudioResult.empty());
                            }
                        } else {
                            // Get the info for a File or Asset
                            trackInfoItem = item;

                            // Files and assets fill the dialog from the item's own title and
                            // description. The listener clears the fetch state at once and posts
                            // the dialog swap to the activity's handler.
                            TrackInfoListener listener = new TrackInfoListener() {
                                public void onTrackInfo(final AudioResult info) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);

                                                trackInfoTitle = item.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;

                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            };

                            // AssetManager.openFd throws for an asset that is missing or stored
                            // compressed, and that exception is handled below.
                            if (item.isAsset()) {
                                AssetInfoTask task = new AssetInfoTask(listener);
                                trackInfoTask = task;
                                try {
                                    // Asset paths are resolved under the playlist's folder when it
                                    // has one; for example, folder a and file b.mp3 open a/b.mp3.
                                    String fileName = item.uri;
                                    String folderName = playlist != null ? playlist.folder : null;
                                    if ((folderName != null) && (!"".equals(folderName))) {
                                        fileName = folderName + "/" + fileName;
                                    }
                                    AssetFileDescriptor afd = getAssets().openFd(fileName);
                                    task.execute(afd);
                                } catch (IOException ioe) {
                                    // An unreadable asset skips the fetch and opens dialog 2 with
                                    // error_cannot_read_track_info.
                                    ioe.printStackTrace();
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);

                                                trackInfoTitle = item.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = getString(R.string.error_cannot_read_track_info);
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;

                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            } else {
                                // Any other local item is read from its URI by FileInfoTask.
                                FileInfoTask task = new FileInfoTask(listener);
                                trackInfoTask = task;
                                task.execute(item.uri);
                            }
                        }
                    }
                } else {
                    // With no item to query, dialog 2 opens with the read-error text.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);

                                trackInfoTitle = "";
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = getString(R.string.error_cannot_read_track_info);
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; null never qualifies.
     */
    private boolean isNewTrackInfoHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Builds the title with artist, album and year in parentheses. For example, title Blue, artist
     * Ann, no album and year 1999 give Blue (Ann, 1999), and remote items then get a space and
     * their URI. With no title the URI alone, or an empty string, is used and the other fields are
     * skipped. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;
            if ((text == null) || (text.length() <= 0)) {
                if ((item.uri == null) || (item.uri.length() <= 0)) {
                    text = "";
                } else {
                    text = item.uri;
                }
            } else {
                String artistName = item.artist;
                String albumName = item.album;
                String yearName = item.year;

                boolean artistExists = ((artistName != null) && (artistName.length() > 0));
                boolean albumExists = ((albumName != null) && (albumName.length() > 0));
                boolean yearExists = ((yearName != null) && (yearName.length() > 0));

                if (artistExists || albumExists || yearExists) {
                    text += " (";
                    // Mash up the album track info as Title(A, B, Y), or album if no artist,
                    // or year if no album or artist above.
                    if (artistExists) {
                        text += artistName;
                        if (albumExists) {
                            text += ", " + albumName;
                        }
                        if (yearExists) {
                            text += ", " + yearName;
                        }
                    } else if (albumExists) {
                        text += albumName;
                        if (yearExists) {
                            text += ", " + yearName;
                        }
                    } else if (yearExists) {
                        text += yearName;
                    }
                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, a non-live item
     * and, for ringtones, a phone radio, and shows a toast for the first check that fails.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setTrackAs(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneNetworkAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent setIntent = new Intent(Audio269472.this, SetRingtoneService.class);
                            setIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4) to labels;
     * any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Clears the fetch state right away, then, on the handler's thread, closes dialog 3 and fills
     * the fields for dialog 2.
     */
    void showTrackInfo(AudioItem item, AudioResult metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    // The identity comparison relies on AudioResult.empty() returning the same
                    // instance that was passed in for the no-fetch case.
                    if ((metadata == null) || (metadata == AudioResult.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title, for example item title R and song title T, the title
                        // becomes R, two line separators (a newline on Android), then T. The
                        // server lines then list the status (online when status is non-zero),
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        String crlf = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = "";
                        trackInfoShoutcast += (metadata.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += crlf + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += crlf + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += crlf + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += crlf + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Stream info never carries an artist, album or year.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists, updates the indicator, stores the
     * mode under PLAYLIST_MODE for loadShuffleMode, and shows the toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the local
                // list's. For example, it is not reshuffled when it is the same adopted instance
                // that was already shuffled above.
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // commit returns only after the value is written, so the mode is persisted before the
        // toast shows.
        SharedPreferences appPrefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor prefsEditor = appPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Sends the repeat mode to the service through its setter and sets it on the local list
     * directly, then stores it under REPEAT_MODE, the key loadRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences appPrefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor prefsEditor = appPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Reuses the one toast instance; empty or null text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Yes and No call the same listener, which tells them apart by its which argument. Back or an
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, listener);
        builder.setNegativeButton(android.R.string.no, listener);
        builder.setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Stores the pending action and row, then asks the user. Yes opens the system write-settings
     * screen for this package with request code 50, while any other answer or a cancel clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int action, final int index) {
        this.pendingSettingType = action;
        this.pendingTrackIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent goManageWriteSettings =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                goManageWriteSettings.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                                startActivityForResult(goManageWriteSettings, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSettingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingSettingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingSettingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Stores the pending action and row. Without storage permission it requests the permission,
     * after a rationale dialog when the platform asks for one, using the action (1 to 3) as the
     * request code. With the permission already granted it runs setTrackAs at once and clears the
     * pending pair.
     */
    private void requestWriteStoragePermission(int action, final int index) {
        this.pendingSettingType = action;
        this.pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored action, which
                                        // onRequestPermissionsResult maps back to a ringtone type.
                                        ActivityCompat.requestPermissions(
                                                Audio269472.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSettingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSettingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingSettingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingSettingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        } else {
            // Permission has already been granted
            switch (action) {
                // Actions 1, 2 and 3 map to ringtone, notification and alarm; any other value does
                // nothing.
                case 1:
                    setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSettingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the actions passed by requestWriteStoragePermission, and a grant
     * runs setTrackAs on the stored row. The pending pair is cleared on every path, whether or not
     * the permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingSettingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Brings the cache states of the playlist's items in line with the player and storage.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Owning activity whose playlist and services are read from the background thread; it must
         * be set before execute.
         */
        Audio269472 activity;

        /**
         * Returns whether any item's cache entry changed. It walks the playlist until the end or
         * until the task is cancelled, and with no playlist or no cache service it reports no
         * change.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // storageReadable holds whether caching is enabled. A downloaded entry whose file
                // is missing, or any downloaded entry while caching is off, is marked as not
                // downloaded.
                boolean storageReadable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not the one playing, currentItem is a placeholder.
                    // isCurrent is only acted on together with playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded && !(storageReadable && activity.isCacheFileAvailable(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto-download is on. A
                                // PLAYING or STREAMING mark is reset to STOPPED on any row that is
                                // not the service's current track of this playlist.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // live service state; a stopped service leaves it as it is.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flag is checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(storageReadable && activity.isCacheFileAvailable(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list on the main thread only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
