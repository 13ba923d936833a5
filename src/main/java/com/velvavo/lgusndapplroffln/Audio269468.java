/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls and a seek bar, and drives playback through a bound AudioService that reports back
 * through broadcasts handled by AudioServiceReceiver. The playlist is either built straight from
 * four parallel resource arrays or, when it is expandable, loaded or expanded by the
 * Audio269468_PlaylistManager service, whose results arrive through PlaylistManagerReceiver and
 * are read from its static current playlist. A second bound AudioCacheService tracks downloads,
 * and each time it connects a CacheSyncTask brings the cache entries of the playlist's items into
 * line with the player and with the files on disk. Services are bound and receivers registered in
 * onStart, and all of them are released in onStop, so every callback that needs them only works
 * between those two calls. Shuffle and repeat modes are kept in a shared preferences file and
 * copied into every new playlist and into the service.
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

/**
 * The activity is its own click listener for the player buttons and is handed to PlaylistAdapter
 * three times in refreshPlaylistView, as context, item click listener and item context menu
 * listener.
 */
public class Audio269468 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    private static boolean sEnabled = true;
    /**
     * Shared by every instance and used only by isParentReachable, which asks it about
     * reachability with the "material" argument.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from the light swatch in onToolbarSwatchReady and used as the background colour of the
     * music controls bar.
     */
    private int toolbarSwatch;
    /**
     * Last text passed to setTitleText, even when no title view exists yet. It is saved under
     * "StatusText" and compared with the no_track string to decide whether a stopped player clears
     * the title.
     */
    private String statusText;
    /**
     * Assigned in playerConnection.onServiceConnected and set back to null only in onDestroy, so
     * it stays set after onStop unbinds and after onServiceDisconnected; serviceBound is the flag
     * that tracks the binding itself.
     */
    private AudioService audioService;
    /**
     * Each of these receiver fields is non-null exactly while its receiver is registered: onStart
     * creates and registers it, onStop unregisters it and clears the field, so the null check
     * doubles as the registered flag.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started from cacheConnection.onServiceConnected and cancelled in onStop; a later cache
     * connection replaces it with a new task.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo* fields hold the text shown in the track info dialog. TrackInfoResultListener
     * or showTrackInfo fills them, and they are saved and restored through the instance state
     * bundle so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while the progress dialog (id 3) is up;
     * onPrepareDialog reads it to choose a fetch task. It is saved under "GettingTrackInfo", and a
     * non-null value on restore counts as an open dialog in onCreate.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream URI in isNewHtml: when they are equal the metadata fetch is
     * skipped and the dialog opens with an empty result.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist resources need the playlist manager service to load or expand them
     * rather than being built in place; it decides whether onStop saves the playlist and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the service is connected and the
     * playlist view is refreshed; each path that acts on it clears it.
     */
    private boolean playlistRefreshPending;
    private boolean retainingInstance;
    protected RecyclerView trackRecycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null when the menu has not been built or the
     * refresh item was removed; startRefreshSpinner needs it to animate.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before refreshMenuItem existed; onCreateOptionsMenu starts
     * the spinner and clears it. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * when the playlist manager is involved.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen; the dialog's OK and cancel handlers
     * clear it and it is saved so the dialog can be restored.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession pendingCacheOp;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the application label resource has not been looked up yet; onCreate fills it once
     * per instance.
     */
    int appLabelRes = -1;
    /**
     * pendingRequestCode and pendingItemId carry the chosen context menu group (1 ringtone, 2
     * notification, 3 alarm) and the track index across the write-settings screen and the runtime
     * permission prompt. -1 in either means nothing is pending, and every exit of that flow resets
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one already
     * showing instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Tint colours for the player controls; applyThemeColors replaces them from the toolbar theme
     * or from a toolbar swatch, and the shuffle and repeat indicators use activeColor when on and
     * inactiveColor when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true only when the player connection reports in; serviceBindRequested
     * is set as soon as binding is asked for, so a second onStart before the connection arrives
     * does not bind again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context menu entries and the share options; each is read both when the menu
     * is built and when an item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Phase of the blink timer: the next tick shows the current time view when true and hides it
     * when false.
     */
    private boolean currentTimeShown = false;
    /**
     * Created with the thread that builds the activity; used to post dialog work from fetch
     * callbacks so it runs on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    // Start of onCreate and other activity lifecycle methods
    //-------------------------------------------------------------------------------------------

    @Override
    protected void setContentView()
    {
        // Supplies the audio_main layout as this activity's content view.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The title is set before any restored status text, so setTitleText below can replace the
        // track title view's text with the saved status.
        setToolbarTitle(R.string.Audio269468_activity_title);

        // Enable the player control buttons if the layout includes them
        ViewStub playerControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (playerControlsView != null)
        {
            // Make sure the layout gets inflated into the view stub.
            playerControlsView.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the music_controls layout gives its root instead of copying
            // the stub's id onto it.
            playerControlsView.setInflatedId(ViewStub.NO_ID);

            View inflatedView = playerControlsView.inflate();
            if (inflatedView == null)
            {
                playerControlsView.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility later; the other buttons are only given this activity as click
        // listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // No null check here: the layout must contain R.id.recycler, because several later methods
        // call trackRecycler.getAdapter() without checking trackRecycler.
        trackRecycler = (RecyclerView) findViewById(R.id.recycler);
        trackRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackRecycler.setLayoutManager(layoutManager);

        if (appLabelRes == -1)
        {
            appLabelRes = AppInfo.getLabelResource(this);
        }

        // If there is state to be restored from a previous instance, get it now
        boolean dialogShowing = false;
        // dialogShowing ends up true when the track info dialog was open or a track info fetch was
        // in progress, and it is used below to ask for a fresh playlist file.
        if (savedInstanceState != null)
        {
            dialogShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling has to match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                dialogShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Defaults to 0 because onSaveInstanceState writes the scroll position only while the
            // dialog was showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            // These three flags restore the refresh action and spinner state that
            // onCreateOptionsMenu and startRefreshSpinner need.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // No refresh play is pending for a new instance; it is set to false even after a restore.
        playlistRefreshPending = false;
        // When the playlist manager is not already loading, this activity decides how to obtain
        // its playlist; otherwise it waits for the manager's broadcasts.
        if (!Audio269468_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269468_track_types,
                    R.array.Audio269468_track_files);
            if (playlistExpandable)
            {
                // Load the saved playlist; a shown track info dialog forces a fresh one.
                needRefreshAction = true;
                // The maximum age goes to the playlist manager as MAX_AGE_MILLISECS: 0 while a
                // dialog is showing, otherwise 86400000 milliseconds, which is 24 hours.
                long maxAge = dialogShowing ? 0L : 86400000L;
                loadPlaylistFromFile(maxAge);
            }
            else
            {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same id that expandPlaylist gives its builder, so playlists built either way
                // carry one identity.
                builder.id = "Audio269468/playlist_752433_544913_269468";
                // addTracks reads the files, titles, descriptions and types arrays in parallel and
                // returns the builder, which is why the result is assigned back.
                builder = builder.addTracks(this, R.array.Audio269468_track_files,
                        R.array.Audio269468_track_titles, R.array.Audio269468_track_descriptions,
                        R.array.Audio269468_track_types);
                // The modes come from the shared preferences, so a freshly built playlist follows
                // the user's last shuffle and repeat choice.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;

                // Set the shuffle and repeat modes
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                // Assign current class name
                builder.className = getClass().getName();

                // Building here means playlist is set before onStart binds the player service, so
                // onServiceConnected can hand it over.
                playlist = builder.build();

                // Rebuild the playlist view if it exists
                refreshPlaylistView();
            }
        }
        else
        {
            // Without saved state the expandable check is repeated so the refresh item can be
            // offered; with saved state the restored flags are kept as they were.
            if (savedInstanceState == null)
            {
                // Check to see if the playlist is expandable. No attempt to expand is made.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio269468_track_types,
                        R.array.Audio269468_track_files);
                needRefreshAction = playlistExpandable;
            }

            // startRefreshSpinner only remembers the request until the options menu creates the
            // refresh item.
            if (Audio269468_PlaylistManager.isExpanding(this))
            {
                // The PlaylistManager is busy expanding a playlist, make sure the spinner indicator
                // is visible.
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are attached to the contentAdLayout container of the audio_main layout.
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of the screen orientation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
        {
            lastRotation = d.getRotation();
        }

        // -1 means no toolbar swatch is known yet, so the colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on each start so a changed player type preference is seen after returning to this
        // activity.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            // Set the flag that ensures we ask to bind to the service only one time.
            serviceBindRequested = true;

            // Bind to the player service so we can find out what's happening
            Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheServiceBound turns true only in cacheConnection.onServiceConnected, which also
        // starts the CacheSyncTask.
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a listener that handles updates from the player service
        if (audioServiceReceiver == null)
        {
            // One receiver covers all five player broadcasts; AudioServiceReceiver sorts them by
            // action and ignores all of them while the service plays a different playlist.
            IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register a listener that handles updates from the ringtone service
        if (ringtoneReceiver == null)
        {
            // The ringtone service broadcasts are received while started, but the receiver takes
            // no action on either of them.
            IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register a listener that handles updates from the playlist manager service
        if (playlistReceiver == null)
        {
            // These five actions carry the playlist manager's results and are handled by
            // PlaylistManagerReceiver, which installs loaded or expanded playlists.
            IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Restore the seek bar
        updateSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are reloaded on restart. EXPANDED starts a new expansion,
        // SAVED reloads the file if it is under 24 hours old, and any other status leaves the
        // current playlist alone.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio269468_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Storing the pending item lets onCreate treat a fetch interrupted by recreation as an
        // open dialog.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the dialog shows; otherwise the key is absent
        // and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View theScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (theScrollView != null)
            {
                trackInfoScrollY = theScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The Activity is being retained through a configuration change
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save current playback state
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist so it can be restored if this Activity is later restarted.
        if (playlistExpandable && !Audio269468_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Stop the CacheSyncTask
        if (cacheSyncTask != null)
        {
            // cancel(true) makes isCancelled() true, which ends the background loops early and
            // stops onPostExecute from refreshing the list.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // serviceBindRequested is reset together with serviceBound so the next onStart binds
            // again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister the audio service receiver
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone receiver
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist receiver
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Get rid of references to views that may no longer be valid
        titleView = null;
        seekBar = null;

        // The spinner indicator has to be removed
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the blink timer for good when the activity goes away.
        blinkTimer.stop();

        // A running track info fetch is cancelled so its listener does not try to show dialogs on
        // a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Check that the user actually enabled the WRITE_SETTINGS permission before proceeding.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingItemId != -1))
                {
                    requestStoragePermission(pendingRequestCode, pendingItemId);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio269468_activity_title);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int controlId = view.getId();
            // Play hands this activity's playlist to the service and starts at the playlist's
            // current index, or 0 when there is no playlist; PLAYER_TYPE 0 is sent as in onStart.
            if (controlId == R.id.play)
            {
                if (audioService != null)
                {
                    // Restart playing through the playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int saveIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", saveIndex);
                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();

                    Audio269468.this.getActivityTitleForAnalytics();
                }
            }
            else if (controlId == R.id.pause)
            {
                // Pause and stop are sent as service start commands with the service's own action
                // strings, so they work even though this activity is only bound.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (controlId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (controlId == R.id.prev)
            {
                // The playlist takes care of the logic associated with single and repeat
                // playback modes.
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        // Update the highlighting in the track recycler
                        RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (controlId == R.id.next)
            {
                // The playlist takes care of the logic associated with single and
                // repeat playback modes.
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Update the highlighting in the track recycler
                        RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (controlId == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between the two modes, and the toast text states the
                // new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (controlId == R.id.indicator_repeat)
            {
                // Each press moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back
                // to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Initialize shuffle mode submenu
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int modeId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(modeId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        // Initialize repeat mode submenu
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int modeId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                    // Unreachable for the three known modes; it keeps modeId assigned for the
                    // compiler.
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(modeId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is forced into the action bar with the share
        // icon; otherwise it is removed from the menu.
        if (shareOptionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Hide or show the refresh option
        if (needRefreshAction)
        {
            // Keeping the item lets startRefreshSpinner expand its action view; a spinner
            // requested before the menu existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            // Clearing the field makes startRefreshSpinner record the request instead of touching
            // a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;
        int selectedId = item.getItemId();

        // Share text is chosen in order: the service's now-playing text plus the URL of a remote
        // item; else the text built from the playlist's current item; else a "listening to"
        // message naming the app.
        if (selectedId == R.id.share)
        {
            String shareText = "";

            // If playing then build text specific to what's playing, otherwise
            // use the text for the current playlist item.
            if ((audioService != null) && audioService.hasTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                // An empty now-playing text or one equal to the no_track string adds nothing, so
                // only a remote URL or the app-name fallback can fill the text.
                if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }

                // Append the media's URL if it can be shared
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null)
                {
                    String url = audioItem.uri;
                    // Only remote items add their URI; assets and local files are not shared by
                    // path.
                    if (audioItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += url;
                    }
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }

            // Use the app name as the text if something else fails
            if (shareText.length() == 0)
            {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(share);
            consumed = true;
        }
        else if (selectedId == R.id.repeat_mode_off)
        {
            // The repeat items act only when a playlist exists. The shuffle items below do not set
            // consumed, so after changing the mode they also go on to super.onOptionsItemSelected.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        }
        else if (selectedId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        }
        else if (selectedId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        }
        else if (selectedId == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (selectedId == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (selectedId == R.id.goto_current_track)
        {
            // Jumping to the current track is not offered here; the item only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        }
        else if (selectedId == R.id.refresh)
        {
            // The list position and playback state are written first, so refreshPlaylistView can
            // scroll back to that row once the expanded playlist arrives.
            savePlaybackState();

            // Kick off loading a new playlist
            expandPlaylist();
            getAnalyticsEventName();

            Audio269468.this.getActivityTitleForAnalytics();

            consumed = true;
        }
        else if (selectedId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            consumed = true;
        }

        // Items handled here return true without consulting the parent class; everything else is
        // passed to super.
        if (consumed)
        {
            return true;
        }

        // Allow the parent class to consume the event if it is not
        if (super.onOptionsItemSelected(item))
        {
            return true;
        }

        return false;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each entry encodes its action in the group id and the track index in the item id;
        // onContextItemSelected decodes both. Groups used here: 6 track info, 1 ringtone, 2
        // notification, 3 alarm, 4 share.
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Add a menu choice for the user to see track properties
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone choice is only offered on devices with phone radio hardware.
            if (ringtoneMenuEnabled && hasPhoneRadio())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index given in onCreateItemContextMenu; -1 marks an item that
        // did not come from that menu and is left to the parent class.
        int index = item.getItemId();
        boolean consumed;
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                // The sound groups 1 to 3 share one flow: with write-settings access they go
                // straight to the storage permission step, otherwise they ask for that access
                // first. The group number travels on as the request code.
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Share builds the text from the chosen item, not from the playing one, and falls
                // back to the app name only when that text is empty.
                case 4:
                    if (shareContextEnabled)
                    {
                        Intent share = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null)
                        {
                            startActivity(share);
                        }
                    }
                    break;

                // Only the pending item is set and the progress dialog shown; onPrepareDialog for
                // dialog 3 starts the actual fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.type.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Group 11 downloads and asks for playback after it (true for the third argument
                // and for AUTOPLAY); group 12 below does the same without playback. Without a
                // bound cache service the request goes as a DOWNLOAD intent instead.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        // Live streams and items that are not downloadable are skipped.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            // Send app state for analytics
                            getAnalyticsEventName();
                            Audio269468.this.getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback for it.
                case 13:
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both simply play the chosen track from the list.
                case 14:
                    playTrack(index);

                    // Send app state for analytics
                    getAnalyticsEventName();
                    Audio269468.this.getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(index);

                    // Send app state for analytics
                    getAnalyticsEventName();
                    Audio269468.this.getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause acts only when the service plays this playlist and the chosen row is
                    // its current track; auto-play is switched off before pausing.
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Pause play
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    // Same conditions as pause, but the service is told to stop.
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Stop play
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean updated;
                        // Rewinding the current track of the playing playlist seeks to 0 and
                        // resets its stored progress; for any other track only the stored progress
                        // is reset, which needs the cache service. The list is redrawn only when
                        // something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updated = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }
                        else
                        {
                            updated = false;
                        }

                        if (updated)
                        {
                            RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deleting the cached file goes through the bound cache service, or through a
                // DELETE intent to AudioCacheService when it is not bound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Returns straight away, so unknown groups skip the consumed = true below.
                    return super.onContextItemSelected(item);
            }

            consumed = true;
        }
        else
        {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent screen is answered by the shared ParentChecker with the
        // "material" argument.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int mediumLightSwatch, int mediumDarkSwatch)
    {
        // -1 means no swatch could be taken; then the controls background is left as it was.
        if (mediumLightSwatch != -1)
        {
            toolbarSwatch = mediumLightSwatch;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarSwatch);
            }
        }

        // Passed on even when it is -1, in which case applyThemeColors falls back to the toolbar
        // theme colours.
        applyThemeColors(mediumDarkSwatch);
    }

    // Start of dialogs
    //-------------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId)
        {
            // Dialog 2 shows the track details. trackInfoView is kept in a field because
            // onPrepareDialog fills it every time the dialog is shown.
            case 2:
            {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);

                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Clearing the flag on OK or cancel keeps a later recreation from
                        // reopening the dialog.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }

            // Dialog 3 is the spinner shown while track details are fetched; the fetch itself
            // starts in onPrepareDialog.
            case 3:
            {
                // Show a progress dialog while we get the track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Cancelling also stops the fetch, and removeDialog discards the managed
                    // dialog so the next request builds a new one.
                    public void onCancel(DialogInterface dialog)
                    {
                        // Clean up the AsyncTask and dismiss the dialog
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                // Ids other than 2 and 3 are left to the parent class.
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2)
        {
            // Filled from the trackInfo* fields each time the dialog is prepared, so restored
            // values show again after recreation.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or missing title shows the track_has_no_title string rather than a
                    // blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Display the artist name if set. The heading and the line of each field
                // are shown or hidden together with the field.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                // Artist, album, year, shoutcast and description each follow the same rule:
                // heading, divider line and text are shown together when the value is non-empty
                // and all hidden otherwise.
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Display the album name if set
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Display the year if set
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Display the shoutcast info if it exists
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Display the description if it exists
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is reapplied only in this branch, so it is
                        // restored only when the track has a description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting defers scrollTo until the view has been through its pending
                            // layout pass.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == 3)
        {
            // Dialog 3 starts the fetch that matches the pending item's kind; each task's listener
            // later closes this dialog and opens dialog 2.
            AudioItem item = pendingTrackInfoItem;

            if (item != null)
            {
                if (item.type.isLive())
                {
                    // Live streams query stream metadata unless the URI equals lastBadHtml, in
                    // which case the dialog opens at once with AudioResult.empty() as the result.
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        TrackMetadataResultListener listener = new TrackMetadataResultListener(this, item);
                        trackInfoTask = new MetadataFetchTask(listener);
                        trackInfoTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, AudioResult.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    TrackInfoResultListener listener = new TrackInfoResultListener(this, item);
                    // Non-live items read tags from an asset file descriptor or from the item's
                    // URI, depending on isAsset().
                    if (item.isAsset())
                    {
                        trackInfoTask = new AssetInfoTask(listener);
                        try
                        {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset name: folder
                            // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
                            // leaves the name unchanged.
                            String filePath = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            trackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        }
                        catch (IOException exception)
                        {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // When the asset cannot be opened the state is cleared at once and
                            // TrackInfoSaver is posted, so dialog 3 is removed after this prepare
                            // call has returned.
                            if (handler != null)
                            {
                                handler.post(new TrackInfoSaver(this, item));
                            }
                        }
                    }
                    else
                    {
                        trackInfoTask = new FileInfoTask(listener);
                        trackInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // With no pending item, TrackInfoErrorNotifier is posted to close dialog 3 and
                    // show an error toast.
                    handler.post(new TrackInfoErrorNotifier(this));
                }
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative positions are ignored; any other index plays that track.
        if (index >= 0)
        {
            playTrack(index);

            // Send app state for analytics
            getAnalyticsEventName();
            Audio269468.this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1, 2 and 3 are the context menu groups passed as request codes by
        // requestStoragePermission, and a grant applies the stored track as ringtone, notification
        // or alarm sound.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, including results
        // handed to the parent class.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder's serviceRef supplies the service instance; it is dereferenced below
            // without a null check.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the seek bar with the new audioService connection
            updateSeekBar();

            // If the audioService is paused then start the blink timer
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinkTimer();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist without starting playback. When both hold
                // the same tracks, the service's instance is adopted so index and playback state
                // stay shared and the adapter shows it. When they differ, both are kept, and
                // isPlaylistPlaying stays false.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Both the service and this Activity have playlists. Use the
                    // service's playlist if it holds the same tracks.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // If the playlist has been refreshed and is waiting to be played, then
                // start playback from the start of the playlist.
                if (playlistRefreshPending)
                {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }

            // Restore the shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache is opened under this activity's own file name, so each audio screen keeps
            // its own cache index.
            cacheService.selectCache("Audio269468_cache.dat");
            // Bring the cache states of the playlist's items in line with the opened cache
            cacheSyncTask = new CacheSyncTask();
            // mActivity must be set before execute, because doInBackground reads every field
            // through it.
            cacheSyncTask.mActivity = Audio269468.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Dropping the pending cache operation keeps it from outliving the service connection.
            pendingCacheOp = null;
        }
    };

    // Toggles the visibility of the current time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick flips the view between visible and invisible; stopBlinkTimer forces it
                // back to visible.
                if (currentTimeShown)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                currentTimeShown = !currentTimeShown;
            }
        }
    });

    /**
     * Receives the result of AssetInfoTask or FileInfoTask for a non-live track, fills the dialog
     * fields and swaps the progress dialog for the track info dialog.
     */
    final class TrackInfoResultListener implements TrackInfoListener
    {
        Audio269468 mActivity;
        AudioItem mItem;

        TrackInfoResultListener(Audio269468 activity, AudioItem item)
        {
            mActivity = activity;
            mItem = item;
        }

        @Override
        public void onTrackInfo(AudioResult info)
        {
            // Fetch state is cleared and dialog 3 removed before dialog 2 is shown, so another
            // info request can start afterwards.
            mActivity.trackInfoTask = null;
            mActivity.pendingTrackInfoItem = null;
            mActivity.removeDialog(3);

            if (info != null)
            {
                // The tag's song title wins when it is non-empty; otherwise the playlist item's
                // title is used. A null result keeps the title and blanks the other tag fields.
                mActivity.trackInfoTitle = ((info.getSongTitle() != null) && (info.getSongTitle().length() > 0)) ? info.getSongTitle() : mItem.title;
                mActivity.trackInfoAlbum = info.album;
                mActivity.trackInfoArtist = info.artist;
                mActivity.trackInfoYear = info.year;
            }
            else
            {
                mActivity.trackInfoTitle = mItem.title;
                mActivity.trackInfoAlbum = "";
                mActivity.trackInfoArtist = "";
                mActivity.trackInfoYear = "";
            }

            // Files have no stream statistics, and the description always comes from the playlist
            // item.
            mActivity.trackInfoShoutcast = "";
            mActivity.trackInfoDescription = mItem.description;

            // Reset the scroll position and display the dialog
            mActivity.trackInfoScrollY = 0;
            mActivity.showingTrackInfo = true;
            mActivity.showDialog(2);
        }
    }

    /**
     * Used for live streams; a result goes to showTrackInfo, which posts the dialog work through
     * the handler.
     */
    final class TrackMetadataResultListener implements MetadataFetchTask.ResultListener
    {
        Audio269468 mActivity;
        AudioItem mItem;

        TrackMetadataResultListener(Audio269468 activity, AudioItem item)
        {
            mActivity = activity;
            mItem = item;
        }

        @Override
        public void onResult(AudioResult metadata)
        {
            mActivity.showTrackInfo(mItem, metadata);
        }

        @Override
        public void onError(String html, int code)
        {
        }
    }

    /**
     * Posted when dialog 3 is prepared without a pending item; it resets all fetch state and shows
     * an error toast.
     */
    final class TrackInfoErrorNotifier implements Runnable
    {
        Audio269468 mActivity;

        public TrackInfoErrorNotifier(Audio269468 activity)
        {
            mActivity = activity;
        }

        @Override
        public void run()
        {
            // Clean up references to allow another attempt at showing the track info dialog.
            mActivity.showingTrackInfo = false;
            mActivity.trackInfoTask = null;
            mActivity.pendingTrackInfoItem = null;
            mActivity.removeDialog(3);

            Toast toast = Toast.makeText(mActivity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Posted when the asset cannot be opened; it performs the same cleanup as
     * TrackInfoErrorNotifier but shows no toast.
     */
    final class TrackInfoSaver implements Runnable
    {
        Audio269468 mActivity;
        AudioItem mItem;

        public TrackInfoSaver(Audio269468 activity, AudioItem item)
        {
            mActivity = activity;
            mItem = item;
        }

        @Override
        public void run()
        {
            // Clean up references to allow another attempt at showing the track info dialog.
            mActivity.showingTrackInfo = false;
            mActivity.trackInfoTask = null;
            mActivity.pendingTrackInfoItem = null;
            mActivity.removeDialog(3);
        }
    }

    /**
     * Runs once per cache service connection. It reads the activity's playlist and both services
     * through mActivity and returns a Boolean telling onPostExecute whether any cache entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio269468 mActivity;

        @Override
        protected Object doInBackground(Object[] objects)
        {
            boolean itemSaved = false;

            if ((mActivity.playlist != null) && (mActivity.cacheService != null))
            {
                // Get user preferences for the cache service
                boolean enableStorage = CacheSettings.isCacheEnabled();
                boolean enableAutoCache = CacheSettings.isAutoDownloadEnabled();

                if (mActivity.audioService != null)
                {
                    boolean isSamePlaylist = mActivity.playlist.isSameAs(mActivity.audioService.getPlaylist());
                    // When the service plays another playlist the current track is
                    // AudioItem.empty(); isCurrentTrack below only matters together with
                    // isSamePlaylist.
                    AudioItem currentTrack = (isSamePlaylist) ? mActivity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = mActivity.playlist.size();
                    // The loop also ends as soon as the task is cancelled in onStop.
                    for (int index = 0; (index < trackCount) && !isCancelled(); index++)
                    {
                        AudioItem item = mActivity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);

                            if (mActivity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = mActivity.cacheService.getItem(uri);

                                // Clear the downloaded flag unless storage is enabled and the file
                                // still exists.
                                if (cacheItem.downloaded && !(enableStorage && mActivity.cachedFileExists(uri)))
                                {
                                    mActivity.cacheService.setDownloaded(uri, false);
                                    itemSaved = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download on, a QUEUED item that can be downloaded
                                // starts downloading. Otherwise a PLAYING or STREAMING entry that
                                // is not the service's current track of this playlist is set back
                                // to STOPPED.
                                if (enableAutoCache && (itemState == CacheItem.CacheState.QUEUED))
                                {
                                    // Start the download of the queued item.
                                    if (item.isDownloadable() && !item.type.isLive())
                                    {
                                        mActivity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (((itemState == CacheItem.CacheState.PLAYING) ||
                                        (itemState == CacheItem.CacheState.STREAMING)) &&
                                        (!isSamePlaylist || !isCurrentTrack))
                                {
                                    mActivity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemSaved = true;
                                }
                            }

                            // Make sure the current item gets the correct status.
                            if (isSamePlaylist && isCurrentTrack)
                            {
                                if (mActivity.audioService.isPlaying())
                                {
                                    if (mActivity.audioService.isStreaming())
                                    {
                                        mActivity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        itemSaved = true;
                                    }
                                    else
                                    {
                                        mActivity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        itemSaved = true;
                                    }
                                }
                                else if (mActivity.audioService.isPaused())
                                {
                                    mActivity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    itemSaved = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Clear the downloaded flag of items whose files are no longer available.
                    int trackCount = mActivity.playlist.size();
                    for (int index = 0; (index < trackCount) && !isCancelled(); index++)
                    {
                        AudioItem item = mActivity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (mActivity.cacheService.hasItem(uri) && mActivity.cacheService.getItem(uri).downloaded &&
                                    !(enableStorage && mActivity.cachedFileExists(uri)))
                            {
                                mActivity.cacheService.setDownloaded(uri, false);
                                itemSaved = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (mActivity.playlist != null)
                {
                    AudioCacheService service = mActivity.cacheService;
                }
            }

            // The Boolean tells onPostExecute whether the list needs to be redrawn.
            return (itemSaved) ? new Boolean(true) : new Boolean(false);
        }

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected void onPostExecute(Object itemSaved)
        {
            // A cancelled task leaves the list untouched even if it changed entries before
            // stopping.
            if (!isCancelled())
            {
                if (((Boolean) itemSaved) && (mActivity.trackRecycler != null))
                {
                    RecyclerView.Adapter adapter = mActivity.trackRecycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Only handle intents from the player service while it plays this playlist.
            if (isPlaylistPlaying())
            {
                if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateStr = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                    intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or names an unknown state.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state)
                    {
                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Start the blink timer
                            startBlinkTimer();
                            break;

                        // Playing refreshes the seek bar, which also schedules the once-per-second
                        // position updates.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Stop the blink timer and show the current time
                            stopBlinkTimer();
                            break;

                        case Stopped:
                            // Stopped resets the seek bar to 0:00 and blanks the title unless it
                            // already shows the no_track text.
                            resetSeekBar();
                            updatePlayPauseButtons(false);

                            // Stop the blink timer and show the current time
                            stopBlinkTimer();

                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }
                            break;

                        // Preparing shows the new track's text and the pause button, and resets
                        // position to 0 before the first POSITION_CHANGED arrives.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            // Stop the blink timer and show the current time
                            stopBlinkTimer();

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                    }

                    // Update the track recycler
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Update the seek bar if it exists
                    if (seekBar != null)
                    {
                        // The extra is used both as seek bar progress and, formatted, as the
                        // current time text, so both share the units of the duration set as
                        // maximum in updateSeekBar.
                        int songPosition = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(songPosition);
                        setCurrentTimeText(TimeFormatter.format(songPosition));
                    }
                }
                else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Get string indicating what is playing
                    String message = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                    // An empty text is shown as no_track. A non-empty text is blanked when the
                    // service is stopped and the title currently shows something other than
                    // no_track, matching what a Stopped state does.
                    if ((message == null) || (message.length() == 0))
                    {
                        message = getString(R.string.no_track);
                    }
                    else
                    {
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            message = "";
                        }
                    }

                    setTitleText(message);
                }
                else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action))
                {
                    // Error messages replace the title text; a broadcast without the extra changes
                    // nothing.
                    String messageStr = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                    if (messageStr != null)
                    {
                        setTitleText(messageStr);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The playlist has been loaded. Always update the modes in the playlist
                // in case they have changed since the playlist was saved.
                boolean isPlaylistPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set up the new playlist with the modes
                Playlist newPlaylist = Audio269468_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The current preference modes are written over the loaded ones, since the
                    // file may hold modes from before the last change.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Maps the service's current track onto the new playlist and hands it over
                    // when the tracks match.
                    syncPlaylistFromService(playlist);

                    // Update the playlist view
                    refreshPlaylistView();

                    // Update the repeat and shuffle mode indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the new playlist
                    savePlaylist();

                    // If the playlist is being played, update the service
                    if (isPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If the audioService is paused then start the blink timer
                    if (audioService != null)
                    {
                        // The blink timer starts only when the service is paused on this playlist.
                        if (isPlaylistPlaying())
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                startBlinkTimer();
                            }
                        }
                    }
                }
            }
            else if ("com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was found, expand it from the resources.
                expandPlaylist();
            }
            else if ("com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The playlist was expanded and saved, retrieve it now.
                boolean isPlaylistPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set up the new playlist with the modes
                Playlist newPlaylist = Audio269468_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistFromService(playlist);

                    // Update the playlist view
                    refreshPlaylistView();

                    // Update the repeat and shuffle mode indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If the playlist is being played then update the service
                    if (isPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Was unable to load or expand the playlist
                String statusStr = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING stops the
                    // spinner; other errors leave the UI as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // Stop the refresh indicator
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private void updateSeekBar()
    {
        // The seek bar is looked up again on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is enabled only while the service plays this playlist; otherwise it is
            // disabled and left at its last position.
            if ((audioService != null) && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // Restore the seek bar maximum from the track duration
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // Initialize the seek bar position
                    int songPosition = audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown and is shown as 0:00.
                    if (songPosition != -1)
                    {
                        seekBar.setProgress(songPosition);
                        setCurrentTimeText(TimeFormatter.format(songPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set the total time
                    int songDuration = audioService.getDuration();
                    if (songDuration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(songDuration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // If playing then periodically update the play position
                    if (audioService.isPlaying())
                    {
                        // Starts the seekBarUpdater chain, which reposts itself every 1000 ms
                        // while the service keeps playing.
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar mSeekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only on this playlist's playback; the time
                        // label follows the thumb in either case.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            // Update the current time view
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                });

                // Set the play and pause buttons as well
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private Runnable seekBarUpdater = new Runnable()
    {
        // Stops rescheduling itself once the service stops playing or the seek bar has been
        // dropped in onStop; updateSeekBar starts it again.
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Update the position every second while playing
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void resetSeekBar()
    {
        // Uses the cached bar when there is one and looks it up otherwise.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void startBlinkTimer()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinkTimer()
    {
        // Only acts once the current time view has been looked up; forcing it visible keeps a stop
        // between blinks from leaving it hidden.
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Show the pause button only while this playlist is playing
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility((showPause) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility((showPause) ? View.VISIBLE : View.GONE);
        }
    }

    private String buildNowPlayingText(AudioItem item)
    {
        // Builds "title (album, artist, year)" from the non-empty parts, then appends a space and
        // the URI for remote items; without a title only the URI is used. Example: title "Song",
        // album "A", empty artist, year "1999" gives "Song (A, 1999)". The result is always
        // wrapped in the listening_to string, even when empty.
        String nowPlayingMessage = "";

        if ((item != null))
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                nowPlayingMessage = title;
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlayingMessage += " (";

                    if (hasAlbum)
                    {
                        nowPlayingMessage += album;
                        if (hasArtist)
                        {
                            nowPlayingMessage += ", " + artist;
                        }

                        if (hasYear)
                        {
                            nowPlayingMessage += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlayingMessage += artist;
                        if (hasYear)
                        {
                            nowPlayingMessage += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingMessage += year;
                    }

                    nowPlayingMessage += ")";
                }

                if (item.isRemote())
                {
                    if (nowPlayingMessage.length() > 0)
                    {
                        nowPlayingMessage += " ";
                    }

                    nowPlayingMessage += item.uri;
                }
            }
            else
            {
                // Just use the url
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                {
                    nowPlayingMessage = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingMessage);
    }

    private void requestStoragePermission(int requestCode, int itemId)
    {
        // The pending fields are set first because the rationale dialog and the permission result
        // both read them later.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the user sees an explanation; Yes starts
            // the request with the stored code and No or cancel drops it. Otherwise the request
            // goes out directly and the answer arrives in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio269468.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else
        {
            // With the permission already held the sound is set at once, and the pending request
            // is cleared because no callback will follow.
            switch (requestCode)
            {
                case 1:
                    setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        // The pending fields survive the trip to the system settings screen; onActivityResult
        // reads them when request code 50 returns.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings page for this app's own package.
                                intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Yes and No share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings()
    {
        // Before API level 23 (M) writing system settings needs no runtime grant, so it counts as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only a known phone type of NONE
        // means no radio.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getSoundTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                // Callers pass only the three RingtoneManager types handled above; any other type
                // throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private static String getAnalyticsEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The index is set on the playlist, but the item is read from the adapter, so the
            // adapter must be showing this playlist for the two to agree.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        // Nothing is played without both an item and a connected service; the index still changes
        // on the playlist.
        if ((item != null) && (audioService != null))
        {
            // Restart playing through the list
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", index);
            startService(intent);

            // Clear the title view so it is looked up again.
            titleView = null;

            // When not bound, the same play intent is used to bind, and onServiceConnected then
            // refreshes the controls; when bound, the seek bar is refreshed at once.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setItemAsSound(int index, int ringtoneType)
    {
        // The external storage media has to exist or this won't work
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    // Live streams can't be used as sounds
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    // Devices without a phone radio can't have a ringtone
                    else if (!hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Have a service do the actual saving.
                        Intent saveIntent = new Intent(this, SetRingtoneService.class);
                        saveIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
                        saveIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        saveIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(saveIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        // This preferences file is shared with setRepeatMode and getShuffleMode. A missing key
        // reads as OFF, and valueOf throws on an unknown stored name, so the fallbacks below are
        // used only when no preferences object is returned.
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        // Same scheme as getRepeatMode with the "PLAYLIST_MODE" key and SEQUENTIAL as default.
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Service, playlist, indicator and preferences are all updated so the next getRepeatMode
        // call and the next built playlist see the new mode.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the current repeat mode to preferences
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before any later read.
                editor.commit();
            }
        }

        // Menu selections pass null and get no toast; button presses pass a message.
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Update the activity's playlist and shuffle it if shuffle mode has been requested.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reshuffles the list each time; switching back to SEQUENTIAL only
            // changes the mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Update the service's playlist as well
        Playlist thePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (thePlaylist != null)
        {
            thePlaylist.shuffleMode = mode;

            // Shuffle the service's playlist unless it already has the same order
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is shuffled too unless it already has the same order as
                // the activity's just-shuffled one, so a shared instance is not shuffled twice.
                if ((playlist == null) || !thePlaylist.hasSameOrder(playlist))
                {
                    thePlaylist.shuffle();
                }
            }
        }

        // Update the user interface
        updateShuffleIndicator(mode);

        // Save the current shuffle mode to the shared preferences
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Put up a message as a Toast if specified
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null)
        {
            // SHUFFLE only retints the icon in activeColor; SEQUENTIAL and any other value restore
            // the plain shuffle icon in inactiveColor.
            switch (mode)
            {
                case SHUFFLE:
                    buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    buttonView.setImageDrawable(d);
                    buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            Drawable d;
            // ONE_TRACK uses the repeat-one icon, ALL_TRACKS the repeat icon, both in activeColor;
            // OFF uses the repeat icon in inactiveColor.
            switch (mode)
            {
                case ONE_TRACK:
                    d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    int fillColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(fillColor);
                    // The last setColorFilter call replaces the earlier one, so the icon ends up
                    // tinted with activeColor.
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTitleText(String text)
    {
        // The text is stored even when no title view exists, so onSaveInstanceState keeps it.
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        // The view is looked up once and cached; later calls reuse it.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void showTrackInfo(final AudioItem item, final AudioResult metadata)
    {
        // Fetch state is cleared at once in the calling thread, while the dialog work is posted to
        // the handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Close the progress dialog
                    removeDialog(3);

                    // An empty result is recognised by identity with AudioResult.empty(); then
                    // only the item's own title and description are shown.
                    if ((metadata != null) && (metadata != AudioResult.empty()))
                    {
                        String newline = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0)
                        {
                            // The stream's song title goes below the item title after a blank
                            // line: "Station", line break, line break, "Song".
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        String status;
                        // A non-zero status is shown as online, zero as offline.
                        if (metadata.status != 0)
                        {
                            status = getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            status = getString(R.string.metadata_status_offline);
                        }

                        // Set the shoutcast information
                        trackInfoShoutcast = status + newline +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no tags, so artist, album and year are blanked and the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Reset the scroll position
                    trackInfoScrollY = 0;

                    // Display the contents of the dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String htmlPath)
    {
        // Returns true if the path differs from the last page that failed to give metadata.
        return ((htmlPath != null) && !htmlPath.equals(lastBadHtml));
    }

    private boolean cachedFileExists(String uri)
    {
        // True only with a bound cache service, a non-empty URI and an existing file at the path
        // the service gives for it.
        return (cacheService != null) && (uri != null) && (uri.length() > 0) &&
                new File(cacheService.getPath(uri)).exists();
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // The Toast is created once and its text swapped, so fast toggles show only the latest
            // message.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio269468_PlaylistManager.class);

        // Set up the playlist
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio269468/playlist_752433_544913_269468";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        // Initialize shuffle and repeat modes
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        // Assign current class name
        builder.className = getClass().getName();
        Audio269468_PlaylistManager.setCurrentPlaylist(builder.build());

        // Fill out the rest of the Intent
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269468_track_files);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269468_track_titles);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269468_track_descriptions);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269468_track_types);
        // The file name matches savePlaylist and loadPlaylistFromFile, and SAVE_AFTER_EXPANDING
        // asks the manager to write it once expansion is done.
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269468_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Start the spinner
        startRefreshSpinner();
    }

    private void savePlaylist()
    {
        // Start the playlist manager
        Intent playlistIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.action.SAVE", null, this, Audio269468_PlaylistManager.class);
        playlistIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269468_playlist.json");
        // The playlist is handed over before the service starts, since the intent carries only the
        // file name.
        Audio269468_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void loadPlaylistFromFile(long maxAge)
    {
        // Start the playlist manager
        Intent playlistIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269468.PlaylistManager.action.LOAD", null, this, Audio269468_PlaylistManager.class);
        playlistIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269468_playlist.json");
        // The manager receives the age limit in milliseconds; onCreate passes 0 or 24 hours, and
        // onRestart passes 24 hours.
        playlistIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    private void savePlaybackState()
    {
        // Store the first visible item in the playlist along with the playback state.
        if (layoutManager != null)
        {
            int topPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so the top of the list is stored instead.
            if (topPos == -1)
            {
                topPos = 0;
            }

            // These are the activity's own preferences, separate from the shared file holding the
            // modes; refreshPlaylistView reads "listIndex" back.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", topPos);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying()
    {
        // Compares playlists by content with isSameAs, so a separate instance with the same tracks
        // also counts as playing.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private void applyThemeColors(int toolbarColor)
    {
        // -1 takes the primary text colour of the toolbar theme, and keeps the previous colour
        // when that theme does not resolve.
        if (toolbarColor == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else
        {
            activeColor = toolbarColor;
        }

        // The inactive colour is the theme's secondary text colour, with activeColor given as the
        // fallback argument, and stays equal to activeColor without a theme.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        // Play, pause, previous, next, the title and both time labels use activeColor; shuffle and
        // repeat start as inactive and are retinted by their update*Indicator methods.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            // Expanding the refresh item's action view shows the spinner; without the item the
            // request waits in refreshSpinning for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            // Start the spinner once the menu item exists
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            // refreshSpinning is cleared even without a menu item, so a deferred start is
            // cancelled as well.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    private void syncPlaylistFromService(Playlist newPlaylist)
    {
        // Maps the service's current track onto the new playlist and hands the new
        // playlist to the service.
        if ((audioService != null) && (newPlaylist != null))
        {
            // With no service playlist the new playlist is handed over directly, with no index
            // mapping.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service already holds this very instance, only the playback state is
                // copied. A service playlist with different tracks makes the method return without
                // handing anything over.
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it points at the service's current
                    // item; otherwise that item is looked up in the new playlist, first by
                    // equality and then by URI. Example: index 3 holds the current item, so index
                    // 3 is set on the new list.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // Look the service's current item up in the new playlist
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null)
                        {
                            index = newPlaylist.indexOf(serviceCurrentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Set the state of the new playlist to mirror the state of the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void refreshPlaylistView()
    {
        if (trackRecycler != null)
        {
            // The adapter is created once with this activity as context and listeners; later calls
            // only swap its playlist.
            if (trackRecycler.getAdapter() == null)
            {
                trackRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio269468));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    // Scrolls back to the row stored by savePlaybackState, or to row 0 when none
                    // was stored.
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // If the playlist has been refreshed and is waiting to be played, then
            // start playback from the start of the playlist.
            if (playlistRefreshPending && (playlist != null) && (audioService != null))
            {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                // A pending refresh plays the first track when the service is stopped, or paused
                // on a different playlist; the flag is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
                {
                    playTrack(0);
                }

                playlistRefreshPending = false;
            }
        }
    }
}
