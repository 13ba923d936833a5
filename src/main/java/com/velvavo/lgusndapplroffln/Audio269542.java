/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback by sending intents to a
 * bound AudioService, while a bound AudioCacheService tracks downloads and saved progress.
 * Playlists that can be expanded are loaded, expanded and saved by Audio269542_PlaylistManager.
 * The manager hands each result back through its static current playlist and a broadcast caught by
 * PlaylistManagerReceiver. The service reports state, position and now-playing text by broadcast
 * to AudioServiceReceiver, which acts only while the service holds the same playlist as this
 * screen. Services are bound and receivers registered in onStart and released in onStop; shuffle
 * and repeat modes live in shared preferences and are reapplied to each new playlist. Context menu
 * actions set system sounds through a two-step permission chain and show track info through the
 * legacy dialog API, fetching metadata on background tasks.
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

public class Audio269542 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Sent to the playlist manager as the MAX_AGE_MILLISECS extra, so it counts milliseconds: 24 ×
     * 60 × 60 × 1000 = 86,400,000, one day. onCreate passes 0 instead when it is restoring a
     * dialog, and onRestart reuses this limit when the saved playlist is reloaded.
     */
    private static final long MAX_PLAYLIST_AGE = 86400000L;
    /**
     * One file name is shared by the load, save and expand requests, so the playlist written after
     * an expansion is the one the next load reads back.
     */
    private static final String PLAYLIST_FILENAME = "Audio269542_playlist.json";
    /**
     * Selected on the cache service as soon as it connects and before CacheSyncTask runs, so every
     * hasItem and getItem call made by that task reads this cache.
     */
    private static final String CACHE_FILENAME = "Audio269542_cache.dat";
    /**
     * Given as the id to the playlists built in onCreate and in expandPlaylist, so both ways of
     * building this screen's playlist produce the same id.
     */
    private static final String PLAYLIST_KEY = "Audio269542/playlist_752433_544913_269542";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; a key must stay identical
     * on both sides, or the value comes back as null, false or 0 without any error.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_REFRESH_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Keys in the activity's own getPreferences store, written by savePlaybackState;
     * refreshPlaylistView reads LIST_INDEX_KEY back to scroll the list to the row that was first
     * fully visible.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String TRACK_KEY = "currentTrack";

    /**
     * Name of the shared preferences file that holds the shuffle and repeat mode names, kept apart
     * from the getPreferences store used for the list position.
     */
    private static final String PREF_KEY = "com.velvavo.lgusndapplroffln.AudioActivity";
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Activity type reported to analytics, and the stem of the event name, which lowercases it to
     * give audio_event.
     */
    private static final String CATEGORY = "Audio";

    // Context menu groups
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    /**
     * Each context menu item carries one of these values as its group and the playlist position as
     * its item id, so onContextItemSelected recovers both the action and the row from a single
     * MenuItem.
     */
    private static final int TRACK_INFO_GROUP = 6;
    private static final int DOWNLOAD_FIRST_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_FILE_DOWNLOAD_GROUP = 13;
    private static final int PLAY_NEXT_GROUP = 14;
    private static final int PLAY_LATER_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int START_GROUP = 18;
    private static final int DELETE_FILE_GROUP = 19;

    // Permission request codes
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * The three sound codes also serve as the value kept in pendingRequestCode, and
     * onRequestPermissionsResult maps each one to a RingtoneManager type;
     * WRITE_SETTINGS_REQUEST_CODE instead tags the settings screen result in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for showDialog; onCreateDialog builds each dialog once, and onPrepareDialog refills it
     * every time it is shown.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * The playlist shown in the list. It may be replaced by the service's own instance when the
     * service connects, or by the manager's current playlist when a load or expansion finishes.
     */
    private Playlist playlist;

    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding is set before
     * bindService. Together they stop a second onStart from binding again while a connection is
     * still pending; onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
	/**
	 * Registered in onStart and null while not registered; onStop unregisters it and clears the
	 * field, so the next onStart creates and registers a new one.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it each time.
	 */
	private static ParentChecker parentCheck = new ParentChecker();

    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Visibility the blinker applies on its next tick; it is flipped after every tick.
     */
    private boolean timeVisible = false;

    /** Blinks the current time while paused */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until showCurrentTime has looked up timeCurrentView. Each tick applies
            // the pending visibility and then flips timeVisible, so ticks alternate; every place
            // that stops the blinker also forces the view VISIBLE, so it is not left hidden.
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSession cacheCallback;

    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView playlistView;
    protected LinearLayoutManager listLayoutManager;

    /**
     * When true, the next refreshPlaylistView or service connection starts playback from track 0
     * and then clears it; onCreate starts it as false.
     */
    private boolean pendingRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing and saved in the
     * bundle so the title survives recreation. The Stopped and now-playing handlers compare it
     * with the no_track string.
     */
    private String statusText;

    private View trackInfoView;
    /**
     * The track info dialog's content is kept in fields, so onPrepareDialog can refill the dialog
     * after the activity is recreated and onSaveInstanceState can store it.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched. onPrepareDialog reads it and it is saved as a parcelable;
     * a non-null value after recreation marks a restart, so the saved playlist is loaded with age
     * 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when an asset or file result or a stream result is delivered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the metadata fetch error callback and compared with a stream's uri before a new
     * fetch; volatile makes a write from any thread visible to the next read.
     */
    volatile String lastBadHtml;

    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources; it
     * decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, or null when the menu is not built yet or has no refresh action;
     * while it is null the spinner helpers fall back to startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu shows the
     * spinner once the refresh item has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is turned on for expandable playlists
     * and saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * -1 until AppInfo supplies the label resource in onCreate; the share actions use it to fall
     * back to the app name.
     */
    int appLabelRes = -1;
    /**
     * -1 means no sound request is pending. It is set together with pendingPosition before any
     * permission step, so the asynchronous result knows which row and sound type to act on, and it
     * is reset to -1 when the flow ends or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType preferredStreamType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the toast on screen
	 * instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * themeColor tints the controls and the active state of the indicators, and accentColor tints
	 * inactive indicators; applyToolbarTheme overwrites both.
	 */
	private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Swatch color from onToolbarSwatchReady, used as the background of the controls bar.
     */
    private int toolbarColor;

    /**
     * Menu switches, checked both when the context menu is built and again when an item from it is
     * selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

	private static boolean initialFlag = true;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there; track info results are posted through it before they touch dialogs.
	 */
	private final Handler handler = new Handler();
    /**
     * Rotation of the default display as recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

	@Override
    protected void setContentView() {

		// Set the content view
		setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created
     * @param savedInstanceState
     **/
    @Override
    public void onCreate(Bundle savedInstanceState) {

		// Call the superclass method first
        super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio269542_activity_title);

        int buttonLayout = R.layout.music_controls;
        // The music_controls stub gets its layout here. NO_ID keeps whatever id the inflated root
        // declares instead of overriding it, and a null result hides the stub.
        ViewStub buttonStub = (ViewStub)findViewById(R.id.music_controls);
        if (buttonStub != null) {
            buttonStub.setLayoutResource(buttonLayout);
            buttonStub.setInflatedId(View.NO_ID);
            View inflatedView = buttonStub.inflate();
            if (inflatedView == null) {
                buttonStub.setVisibility(View.GONE);
            }
        }

        // Connect the buttons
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
        // Prev, next and the two indicator buttons are looked up once here, and every click goes
        // to onClick, which switches on the view id.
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

        // Set the playlist adapter
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // The adapter is attached later by refreshPlaylistView; setHasFixedSize tells the
        // RecyclerView that adapter changes do not alter its own size.
        playlistView.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(listLayoutManager);

        // Save the app label so we know if it's changed
        if (appLabelRes == -1) {
            // Read only once per instance, since appLabelRes starts at -1; the share actions use
            // it to get the app name.
            appLabelRes = AppInfo.getLabelResource(this);
        }

        // Set when a track info dialog was open or an info fetch was pending, so the load further
        // down passes 0 instead of MAX_PLAYLIST_AGE.
        boolean restarting = false;
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO)) {
                showingTrackInfo = true;
                restarting = true;
            }
            // Restored even when null, since onSaveInstanceState always writes this key.
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            // Check for a saved metadata task
            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                restarting = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // The last status text is shown again at once, before the service reconnects and sends
            // fresh text.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner, refresh action and expandable flags come back from the bundle; on a
            // fresh start they stay false until set below.
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_REFRESH_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        pendingRefresh = false;

        // Check whether we are loading or expanding the playlist
        if (Audio269542_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check whether the playlist is expandable
            if (savedInstanceState == null) {
                // While the manager is busy no new request is sent, and the playlist stays null
                // until its broadcast arrives. On a fresh start the expandable flag is worked out
                // here; after recreation the bundle already holds it.
                playlistExpandable = Playlist.isExpandable(this,
								R.array.Audio269542_track_types,
								R.array.Audio269542_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion shows the spinner; a plain load runs without it.
            if (Audio269542_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Otherwise we are not busy loading or expanding the playlist
        else {

            // Check whether the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
							R.array.Audio269542_track_types,
							R.array.Audio269542_track_files);

            // Check whether the playlist should be expanded
            if (playlistExpandable) {
                // Turning on needRefreshAction keeps the refresh item in the options menu for this
                // playlist.
                needRefreshAction = true;

                // Load the saved playlist, ignoring its age when restoring a dialog
                long maxAge = MAX_PLAYLIST_AGE;
                if (restarting) {
                    maxAge = 0L;
                }
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
                // receiver reacts to the second one by calling expandPlaylist.
                loadPlaylistIfStale(maxAge);
            }

            // Otherwise build the playlist from the resources
            else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // stored shuffle and repeat modes, so it exists before the service connects.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_KEY;
                Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio269542_track_files,
									R.array.Audio269542_track_titles,
									R.array.Audio269542_track_descriptions,
									R.array.Audio269542_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();

                // Attaches the adapter; pendingRefresh was cleared above, so this call does not
                // start playback.
                refreshPlaylistView();
            }
        }

		// Set the volume level
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

  		// Display a banner ad, if appropriate
		AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the device's current rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set default theme for toolbar
        applyToolbarTheme(-1);
    }

    /** Called to create context menu */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Rows outside the playlist get no entries. A null item still gets the sound and share
        // entries under a generic header, but no track info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio; setAsSound checks
            // this again before acting.
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                contextMenu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** Called to get the parent class names */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Called to determine whether the activity is a detail activity or not. **/
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /** Called to determine whether the custom window color should be set. **/
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called to determine whether this activity is a child */
    @Override
    protected boolean isParentReachable() {
		return parentCheck.isReachable(this, "material");
    }

    /** Called to get the activity title for use by Analytics */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getResources().getString(R.string.Audio269542_activity_title);
    }

    /** Called to get the activity type for use by Analytics */
    @Override
    protected String getActivityTypeForAnalytics() {
        return CATEGORY;
    }

    /** Called to get the event name for use by Analytics */
    private static String getAnalyticsEventName() {
        // Lowercases the category, giving audio_event.
        return CATEGORY.toLowerCase() + "_event";
    }

    /** Called to determine whether the toolbar is enabled */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called when the toolbar is ready and passes the swatch colors */
    @Override
	protected void onToolbarSwatchReady(int primaryColor, int swatchTextColor) {
        // -1 means the toolbar has no swatch color, which leaves the controls background
        // unchanged.
        if (primaryColor != -1) {
			toolbarColor = primaryColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Set the overall theme
        applyToolbarTheme(swatchTextColor);
    }

    /** Called to apply the toolbar theme when changed */
    private void applyToolbarTheme(int textColor) {

        // With -1 the text color comes from the toolbar_theme attribute; when that attribute does
        // not resolve (id 0), themeColor keeps its previous value.
        if (textColor == -1) {
		    // Retrieve the toolbar_theme attribute
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            themeColor = textColor;
        }
        // accentColor starts as themeColor and is replaced by the theme's secondary text color
        // when the attribute resolves; the indicators use it for their off state.
        accentColor = themeColor;

        // Retrieve the toolbar_theme attribute
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        // SRC_IN keeps each icon's shape and alpha but replaces its color with the tint; views
        // that are missing from the layout are skipped.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(themeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(themeColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled, the share item is forced into the toolbar with its icon; otherwise
		// it is removed from the menu.
		if (shareOptionEnabled) {
		    MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
				    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
        else {
            menu.removeItem(R.id.share);
        }

        // Enable the refresh option for this playlist, if applicable
        if (needRefreshAction) {
            // The refresh item is kept only while needRefreshAction is set. A spinner requested
            // before the menu existed is shown now that the item is known.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the appropriate playlist option
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The submenu items act as radio choices: SEQUENTIAL checks the off item, and any
                // other mode checks the on item.
                MenuItem offItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (offItem != null) {
                    offItem.setChecked(true);
                }
            }
        }

        // Check the appropriate repeat option
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Starts at the off item, so a mode that matches no case still checks something.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem offItem = subMenu.findItem(id);
                if (offItem != null) {
                    offItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /** Runs when the user presses the submenu */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Take action based on the menu item selected
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
                // The list position and playback state are saved before the manager rebuilds the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The text comes first from the service's now-playing text, plus the item's uri when
            // it shows urls, then from the playlist's current item, and finally from the app name.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track string counts as no title, so it is never shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                }

                // Create the Intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // A plain-text SEND intent lets the user pick any app that accepts shared text.
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the repeat choices do nothing here and the item goes on to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

		    case R.id.stop:
			    // Tell the media player service to stop
			    if (audioService != null) {
				    // The stop action name and the service class both come from the bound service,
				    // and the request is sent through startService.
				    Intent requestIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				    startService(requestIntent);
				}
				handled = true;
				break;

            default:
                break;
	    }

    	// If nothing else has handled the selection, pass it to the parent class
    	return handled || super.onOptionsItemSelected(item);
	}

    /** Runs when the user presses the back button */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Retain an instance when the user rotates the screen */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to initialize or re-initialize the activity
     * @param savedInstanceState
     */
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Call the superclass method first
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Prepare to shut down
     **/
    @Override
    protected void onPause() {
		super.onPause();

        // Saving on every pause keeps the list position and track even if the process is ended
        // later.
        savePlaybackState();
        retainingInstance = false;
	}

    @Override
    protected void onResume() {
		super.onResume();
    }

    /** Saves the list position and the playlist's player state and track */
    private void savePlaybackState() {
        // Nothing is saved before the layout manager exists.
        if (listLayoutManager != null) {
            int firstVisible = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible or the list is empty; it is
            // stored as 0.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor ed = savedState.edit();
                if (ed != null) {
                ed.putInt(LIST_INDEX_KEY, firstVisible);
                if (playlist != null) {
                    // The playback state is stored by enum name, and the index may be -1 when no
                    // track is current.
                    ed.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                    ed.putInt(TRACK_KEY, playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before onPause returns.
                ed.commit();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            // cancel(true) also interrupts the task's thread if it is running.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Only the reference is dropped here; unbinding already happened in onStop.
        audioService = null;
    }

    /** Save the activity state when not finishing */
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Call the superclass method first
		super.onSaveInstanceState(savedInstanceState);

        // Skipped when null, and getParcelable then returns null in onCreate.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read only from a live dialog view; otherwise the key is absent and
        // onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_REFRESH_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
    protected void onUserLeaveHint() {
	}

	/**
	 * Binds the audio service and registers the receivers
	 **/
	@Override
    protected void onStart() {
        super.onStart();

        preferredStreamType = PodcastPreferences.getPlayerType(this);

        // Bind the services
        if (!serviceBound && !serviceBinding) {
            // serviceBinding blocks a second bind while the first connection is pending;
            // onServiceConnected then sets serviceBound.
            serviceBinding = true;
            Intent playIntent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound with BIND_AUTO_CREATE so the service is created if needed; cacheServiceConnection
        // then selects the cache file and starts the sync task.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The five service actions listed here are the ones AudioServiceReceiver tests for.
            IntentFilter receiverFilter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, receiverFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // The five manager actions listed here are the ones PlaylistManagerReceiver handles.
            IntentFilter receiverFilter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, receiverFilter);
            }
        }

        // Uses whatever service reference is held so far; onServiceConnected calls updateSeekBar
        // again once the bind completes.
        updateSeekBar();
    }

    /**
     * Saves the playlist, unbinds the service and unregisters the receivers
     **/
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist if it is expandable
        if (playlistExpandable && !Audio269542_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, so two writes to the
            // playlist file do not overlap; playlists built from resources are not saved here.
            savePlaylist();
        }

        // Stop the cache sync task
        if (cacheSyncTask != null) {
            // The sync task reads the cache service, which is unbound below, so the task is
            // cancelled first.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the audio service
        if (serviceBound) {
            // serviceBinding is cleared as well, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

		// Unregister the audio service receiver
		if (audioServiceReceiver != null) {
		    unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        // Unregister the ringtone service receiver
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager receiver
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stop blinking; onServiceConnected starts it again after the next bind if still paused
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            // Forced visible, so a blink stopped mid-cycle does not leave the time hidden.
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Dereference views
        trackTitleView = null;
        // With the views dropped, setTrackTitle and updateSeekBar look them up again later, and a
        // null seekBar also stops the progress updater from rescheduling itself.
        seekBar = null;
        // Also clears startProgressWhenReady, so a later menu does not start a stale spinner.
        hideRefreshSpinner();
    }

    /** Handles item selections */
    @Override
	 public boolean onContextItemSelected(MenuItem item) {
         boolean handled;

        // Store the id of the item to act upon
        int position = item.getItemId();
        // The item id holds the playlist position; items with id -1 are not ours and go to the
        // superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                // Each sound action first needs WRITE_SETTINGS. When that is already granted it
                // moves on to the storage check; otherwise it sends the user to the settings
                // screen, and onActivityResult resumes the chain.
                case RINGTONE_GROUP:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_REQUEST_CODE, position);
                        }
                        else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_REQUEST_CODE, position);
                        }
                        else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
                        }
                    }
                    break;
                case ALARM_GROUP:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_REQUEST_CODE, position);
                        }
                        else {
                            requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
                        }
                    }
                    break;
                case SHARE_GROUP:
                    // Shares text for the long-pressed row rather than the playing track, falling
                    // back to the app name.
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        // Get the currently selected media item, if possible
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);

                            // Provide a reasonable default, if necessary
                            if (selectedItem != null) {
                                String nowPlayingText = getNowPlayingText(selectedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                                }

                                // Create the Intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Send out the Intent
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // The return value is discarded, so the call has no effect here. It
                            // would throw if type were null.
                            selectedItem.type.isLive();

                            // Display the dialog
                            pendingTrackItem = selectedItem;
                            // onPrepareDialog runs during showDialog and reads pendingTrackItem to
                            // choose which fetch to start, so the item has to be set first.
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                // Handle Download First
                case DOWNLOAD_FIRST_GROUP:
                    // Only remote, non-live items can be cached. A bound cache service downloads
                    // directly with autoplay on; otherwise the same request goes out as a DOWNLOAD
                    // intent with AUTOPLAY true.
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);

                        // Proceed if the item is remote
                        if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(currentItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Handle Download
                case DOWNLOAD_GROUP:
                    // Same as download first, but with autoplay off in both paths.
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);

                        // Proceed if the item is remote
                        if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(currentItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CANCEL_FILE_DOWNLOAD_GROUP:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;

                // Handle Play Next
                case PLAY_NEXT_GROUP:
                    // Play next and play later both start the chosen row right away through
                    // playTrack.
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Handle Play Later
                case PLAY_LATER_GROUP:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PAUSE_GROUP:
                    // Pause and stop act only while the service holds this playlist and the row is
                    // valid; the row does not choose which track is paused or stopped.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case STOP_GROUP:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case START_GROUP:
                    // Resets the row's saved progress to 0. When the service holds this playlist
                    // it also seeks the player to 0; otherwise only the cache's stored progress
                    // changes, and with neither service nothing is redrawn.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case DELETE_FILE_GROUP:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(currentItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result directly instead of marking the
                    // item handled.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
	}

     /** Handles clicks to the play/pause buttons and others */
     @Override
     public void onClick(View view) {

         // Make sure there's a view
         if (view != null) {

             // Based on the type of view that was clicked, choose an action to take
             int id = view.getId();
              // Hands this playlist to the service first, then asks it to play the playlist's
              // current index, or 0 when there is no playlist.
              if (id == R.id.play) {
                  if (audioService != null) {
                      audioService.setPlaylist(playlist);
                      audioService.startIndex = 0;
                      Intent requestIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                      int trackIndex = 0;
                      if (playlist != null) {
                          trackIndex = playlist.getCurrentIndex();
                      }
                      requestIntent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", trackIndex);
                      requestIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                      startService(requestIntent);
                      getAnalyticsEventName();
                      getActivityTitleForAnalytics();
                  }
              }

              else if (id == R.id.pause) {
                  if (audioService != null) {
                      startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                  }
              }

              else if (id == R.id.stop) {
                  if (audioService != null) {
                      startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                  }
              }

              else if (id == R.id.prev) {
                  // When the service plays this playlist, the service moves the track; otherwise
                  // only the local cursor moves and the list is redrawn, without starting
                  // playback.
                  if (isPlaylistActive()) {
                      startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                  }
                  else if (playlist != null) {
                      playlist.previous();
                      RecyclerView.Adapter adapter = playlistView.getAdapter();
                      if (adapter != null) {
                          adapter.notifyDataSetChanged();
                      }
                  }
                  else {
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
              }

              else if (id == R.id.next) {
                  if (isPlaylistActive()) {
                      startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                  }
                  else if (playlist != null) {
                      playlist.advance(Playlist.AdvanceReason.MANUAL);
                      RecyclerView.Adapter adapter = playlistView.getAdapter();
                      if (adapter != null) {
                          adapter.notifyDataSetChanged();
                      }
                  }
                  else {
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
              }

              else if (id == R.id.indicator_shuffle) {
                  // Toggles between the two shuffle modes and shows a toast naming the new state.
                  Playlist.ShuffleMode mode = getShuffleMode();
                  if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                  }
                  else {
                      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                  }
              }

              else if (id == R.id.indicator_repeat) {
                  // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                  // for each step.
                  Playlist.RepeatMode mode = getRepeatMode();
                  switch (mode) {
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

    /** Returns the saved shuffle mode */
    private Playlist.ShuffleMode getShuffleMode() {
        // The stored mode name wins. getString returns SEQUENTIAL's name when nothing is stored,
        // so the playlist and service fallbacks are reached only when no preferences object comes
        // back; valueOf throws IllegalArgumentException for a stored name that matches no
        // constant.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /** Sets the shuffle mode on or off */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // On SHUFFLE the local playlist is shuffled again on every call, even when it is already
        // shuffled.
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
                // The service's playlist is reshuffled only when there is no local playlist or
                // hasSameOrder reports a different order, so it keeps the order just given to the
                // local one when the two already agree.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle indicator
        updateShuffleIndicator(shuffleMode);

        // Make the new mode change permanent
        SharedPreferences settings = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                // Stored by enum name, the form getShuffleMode parses back.
                ed.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /** Updates the displayed shuffle indicator */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            // Shuffle on keeps the current icon and tints it themeColor; off, and any other mode,
            // resets the icon and tints it accentColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Returns repeat playlist mode */
    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getShuffleMode: the stored name, defaulting to OFF, with the fallbacks
        // reached only when no preferences object comes back.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /** Sets the repeat playlist mode */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter and the local playlist through its field,
        // so both agree before the indicator and the preference are updated.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat mode indicator
        updateRepeatIndicator(repeatMode);

        // Make the repeat mode change permanent
        SharedPreferences settings = getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE_KEY, repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /** Updates the displayed repeat indicator */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
            // themeColor as active; OFF shows the plain icon in accentColor.
            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Checks whether the app may write system settings */
    private boolean canWriteSettings() {
        // Before Android M, writing settings needs no runtime grant, so the result stays true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /** Checks whether the phone has a phone radio or not */
    private boolean hasPhoneRadio() {

        // Get the telephony manager
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Assumes a phone when the telephony manager is unavailable; only PHONE_TYPE_NONE counts
        // as having no radio.
        boolean phone = true;
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phone = false;
            }
        }
        return phone;
    }

    /** Requests storage permission */
    private void requestStoragePermission(int requestCode, int position) {
        // The code and row are stored before anything asynchronous, so the permission result or
        // the rationale dialog can still act on them.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog comes first; Yes requests
            // the permission with the stored code, while No or cancel clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio269542.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Already granted: the sound is set at once and the pending state cleared.
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                   break;
                case NOTIFICATION_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /** Requests settings permission */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // Yes opens the system screen where this package can be granted write-settings access, and
        // its result arrives in onActivityResult with WRITE_SETTINGS_REQUEST_CODE; No or cancel
        // drops the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /** Returns the result of a permission request */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each code sets its sound type for pendingPosition only when the first result is granted;
        // an empty grantResults, as after an interrupted request, does nothing.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared for every code, including codes passed on to the superclass.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /** Returns the result of a write settings permission request */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE: {
                // The result code is not read; canWriteSettings is checked again instead. If
                // access was granted and a request is pending, the storage step continues with the
                // saved code and row.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        requestStoragePermission(pendingRequestCode, pendingPosition);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Updates the progress seek bar */
    private void updateSeekBar() {
        // The seek bar is looked up again on every call, because onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only while the service holds this screen's playlist; otherwise it is
            // disabled and keeps its last values.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the duration and its progress the position; a position
                    // or duration of -1 shows as 0:00.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        showCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        showTotalTime(TimeFormatter.format(totalTime));
                    }
                    else {
                        showTotalTime("0:00");
                    }
                    // The progress updater is started only while playing, and it then reposts
                    // itself every 1000 ms.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Add seekbar changing listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service plays this
                        // playlist; the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            showCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean isPlaylistActive() {
        // False when either the service or the playlist is missing; otherwise isSameAs decides
        // whether the service is playing this playlist.
        boolean active = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            active = playlist.isSameAs(servicePlaylist);
        }
        return active;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button replaces play only when playing and the service holds this playlist.
        // Both buttons are looked up lazily, in case onCreate did not find them.
        if (playing && isPlaylistActive()) {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Displays the metadata text for the media stream track */
    private void setTrackTitle(String title) {
        // statusText is set even when the view cannot be found, so the text is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Displays the total time */
    private void showTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    /** Displays the current time */
    private void showCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /** Updates the play position periodically */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the service stops playing or onStop drops the seek bar.
            // While playing, each run reads the position, writes it to the bar and the label, and
            // queues the next run 1000 ms later.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        showCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    isLoggingEnabled();
                }
            }
        }
    };

    private static boolean isSeekBarSyncEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isStreamTitleEnabled() {
        return true;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /** Checks whether the cached file for the url exists */
    private boolean isCachedFileFound(String url) {
        // Short-circuits in order, so getPath is called only with a bound cache service and a
        // non-empty url.
        return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getPath(url)).exists();
    }

    /** Returns the shared text for the given item */
    private String getNowPlayingText(AudioItem currentItem) {
        // Builds "title (artist, album, year)" from the parts present, then adds the uri when the
        // item shows urls; without a title the uri alone is used. Example: title Song, artist A,
        // no album, year 1999 gives Song (A, 1999), which is then wrapped in listening_to.
        String nowPlayingText = "";

        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {

                // Get the track info if available
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;

                // Combine the valid text
                boolean artistFound = (artist != null && artist.length() > 0);
                boolean albumFound = (album != null && album.length() > 0);
                boolean yearFound = (year != null && year.length() > 0);
                if (artistFound || albumFound || yearFound) {
                    nowPlayingText = title + " (";
                    if (artistFound) {
                        nowPlayingText += artist;
                        if (albumFound) {
                            nowPlayingText += ", " + album;
                        }
                        if (yearFound) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (albumFound) {
                        nowPlayingText += album;
                        if (yearFound) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (yearFound) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                // Add the url to the shared text
                if (currentItem.showsUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            }
            else {
                // No title: the uri, when present, becomes the whole text.
                String path = currentItem.uri;
                if (path != null && path.length() > 0) {
                    nowPlayingText = currentItem.uri;
                }
            }
        }
        // The result always passes through listening_to, even when the text inside it is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /** Asks the playlist manager to expand the playlist */
    private void expandPlaylist() {
        Intent requestIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269542_PlaylistManager.class);
        // The manager receives a playlist built from an expander with no tracks added, carrying
        // this screen's id and modes, through its static setter before the service starts. It
        // fills the playlist from the four resource arrays named in the extras, saves it because
        // SAVE_AFTER_EXPANDING is set, and answers with PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio269542_PlaylistManager.setCurrentPlaylist(expander.build());
	    requestIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269542_track_files);
	    requestIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269542_track_titles);
	    requestIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269542_track_descriptions);
        requestIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269542_track_types);
        requestIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        requestIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(requestIntent);
        // The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status hides it.
        showRefreshSpinner();
    }

    /** Asks the playlist manager to load the saved playlist if it is not older than the given age */
    private void loadPlaylistIfStale(long maxAge) {
        // The age limit travels as the MAX_AGE_MILLISECS extra, and the answer comes back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent requestIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.action.LOAD", null, this, Audio269542_PlaylistManager.class);
        requestIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        requestIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(requestIntent);
    }

    /** Refreshes the playlist view */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            // The adapter is created once, with this activity as its click and context menu
            // listener; later calls only swap its playlist.
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269542));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls back to the row saved by savePlaybackState, or to row 0 when none was saved.
            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if (savedState != null) {
                int listIndex = savedState.getInt(LIST_INDEX_KEY, 0);
                if (listLayoutManager != null) {
                    listLayoutManager.scrollToPosition(listIndex);
                }
            }

            // Refresh the media service's playlist, if possible
            if (pendingRefresh && playlist != null && audioService != null) {
                // With a refresh pending, playback restarts at track 0 if the service is stopped,
                // or paused on a different playlist; a service paused on this playlist is left
                // alone.
                boolean services = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !services)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /** Plays the given track in the playlist */
    private void playTrack(int position) {
        // The index is set first, and the item is then read from the adapter, so nothing plays
        // until refreshPlaylistView has attached one.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem currentItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if (adapter != null) {
            currentItem = adapter.getItem(position);
        }
        // Needs a bound service. trackTitleView is dropped so the next title update looks the view
        // up again. If the service is not bound yet, the same intent is used to bind and
        // onServiceConnected refreshes the seek bar; otherwise it is refreshed here.
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent requestIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            requestIntent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", position);
            startService(requestIntent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(requestIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }

        }
    }

    /** Performs action when a playlist track is clicked */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /** Displays a Toast message */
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

    /** Starts an alert dialog with OK and Cancel buttons */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing with back goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /** Creates the track info and progress dialogs */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll; OK and cancel clear showingTrackInfo so the
            // dialog is not reopened after recreation.
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case GET_TRACK_INFO_DIALOG:
                // Indeterminate and cancelable; cancelling stops the task, forgets the item and
                // removes the dialog, so the next showDialog builds a fresh one.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getResources().getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /** Fills the track info dialog, or starts fetching the track info */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each row, made of a heading, a divider line and a text, is shown only when its
                // text is non-empty. Example: an empty trackInfoArtist hides all three artist
                // views, and a missing title shows track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {

                    // Display the track info dialog
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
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
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is restored in a posted runnable, so it runs after
                                // the new text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                break;

            case GET_TRACK_INFO_DIALOG:
                // Live streams fetch network metadata unless the uri matches lastBadHtml, in which
                // case an empty result goes straight to showTrackInfo; other items read their own
                // tags through an asset or a file task.
                AudioItem currentItem = pendingTrackItem;
                if (currentItem != null) {
                    if (currentItem.type.isLive()) {
                        if (differsFromLastBadHtml(currentItem.uri)) {

                            // Get the stream metadata
                            pendingTrackItem = currentItem;
                            AudioItemCallback callback = new AudioItemCallback(currentItem);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{currentItem.uri});
                        }
                        else {
                            showTrackInfo(currentItem, AudioResult.empty());
                        }
                    }
                    else {

                        // Open the asset or file
                        pendingTrackItem = currentItem;
                        AudioInfoCallback callback = new AudioInfoCallback(currentItem);
                        if (currentItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = currentItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets sit under the playlist folder when there is one: folder
                                // audio and uri a.mp3 give audio/a.mp3, while a null or empty
                                // folder leaves the uri unchanged.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened the task never runs, and the
                                // dialog is posted with only the item's own title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new AudioInfoDialogRunnable(currentItem));
                                }
                            }
                        }
                        else {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{currentItem.uri});
                        }
                    }
                }
                else if (handler != null) {
                    // With no item the progress dialog is only closed, posted so that it runs
                    // after this preparation returns.
                    handler.post(new TrackInfoErrorRunnable());
                }
                break;
        }
    }

    /** Checks whether the url differs from the last one that returned bad html */
    private boolean differsFromLastBadHtml(String url) {
        // A null url counts as not different, so no fetch is started for it.
        boolean validUrl = false;
        if (url != null && !url.equals(lastBadHtml)) {
            validUrl = true;
        }
        return validUrl;
    }

    /** Shows the refresh spinner if available */
    private void showRefreshSpinner() {
        // Before the menu exists the request is remembered, and onCreateOptionsMenu shows the
        // spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /** Hides the refresh spinner if available */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

	/** References the audio service */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the running service, which is read here.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

			// Initialize the audio service
			updateSeekBar();
            isLoggingEnabled();

            // Blink the current time while paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Check whether the playlist needs to be reset in the service
            if (playlist != null && audioService != null) {
                // A service with no tracks takes this playlist. A service holding the same
                // playlist has its instance adopted instead, so the activity, the adapter and the
                // service share one object and its current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                    isAutoPlayEnabled();

                    // Show the service's copy of the playlist
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                isAutoPlayEnabled();

                // Refresh the playlist if necessary
                if (pendingRefresh) {
                    // A pending refresh plays track 0 now that the service is available.
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are redrawn because the playlist may have just changed.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

	/** References the audio cache service */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file is selected before the sync task starts, since the task queries items
            // in that cache.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // Select the appropriate cache file
            audioCacheService.selectCache(CACHE_FILENAME);
            // Bring the cache states of the playlist's items in line with the loaded index
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
            isAutoPlayEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheCallback = null;
            isAutoPlayEnabled();
        }
    };

    /** Gives the service the new playlist, keeping the service's current track selected */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; with no service playlist, the new one
        // is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds another instance, it is left untouched if it is a
                // different playlist; otherwise its current track is carried into the new
                // playlist.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newCurrentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is the service's current
                    // item; otherwise the current item is searched by identity, then by uri.
                    // Example: service index 3 holding the current item gives index 3, and an
                    // index invalid in the new playlist is not applied.
                    if (newCurrentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newCurrentIndex = newPlaylist.indexOf(currentItem);
                            if (newCurrentIndex == -1) {
                                newCurrentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            newCurrentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newCurrentIndex)) {
                        newPlaylist.setCurrentIndex(newCurrentIndex);
                    }
                }
                // The new playlist records the service's playback state before the service takes
                // it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

	/** Receives status information about the audio service */
	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
             // Broadcasts are ignored unless the service holds this screen's playlist.
             if (isPlaylistActive()) {
                if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                    intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a null or unknown state name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing shows the pause button, stops the blinking and resets the time
                        // to 0:00 before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // Refresh the times
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            showCurrentTime("0:00");
                            break;

                        // Playing reads the duration and position again and restarts the progress
                        // updater.
                        case Playing:
                            isSeekBarSyncEnabled();
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        // Stopped resets the time and the buttons, and blanks the title unless it
                        // already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            showCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // Clear the track info
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");

                            }
                            break;
                    }
                    // The list is redrawn after every state change so the rows can show the new
                    // state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
                    // Ignored while the seek bar reference is null, between onStop and the next
                    // updateSeekBar.
                    if (seekBar != null) {
                        int currentPosition = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        showCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        isLoggingEnabled();
                    }
                }
                else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isStreamTitleEnabled();
                    String nowPlayingText = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Text that arrives while the service is stopped
                    // and the title shows something other than no_track is blanked, matching the
                    // Stopped handler.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title until the next text arrives.
                    String message = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /** Receives the result of setting a ringtone, notification or alarm sound */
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
     * Passes MetadataFetchTask results to showTrackInfo for the item it was created with.
     */
    final class AudioItemCallback implements MetadataFetchTask.ResultListener {
        private AudioItem audioItem;

        public AudioItemCallback(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onResult(AudioResult metadata) {
            showTrackInfo(audioItem, metadata);
        }

        @Override
        public final void onError(final String html, final int reason)
        {
          // Both error kinds store the value they carry in lastBadHtml, which
          // differsFromLastBadHtml compares with a stream's uri before the next fetch.
          switch (reason)
          {
            case MetadataFetchTask.ERROR_BAD_HTML:
            {
              lastBadHtml = html;

              break;
            }

            case MetadataFetchTask.ERROR_HTTP:
            {
              lastBadHtml = html;

              break;
            }
          }
        }
    }

    /**
     * Used by the asset and file info tasks; it clears the task state and posts the dialog through
     * the handler to the main thread.
     */
    final class AudioInfoCallback implements TrackInfoListener {
        private AudioItem audioItem;

        public AudioInfoCallback(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(AudioResult info) {
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
                handler.post(new AudioInfoDialogRunnable(audioItem, info));
            }
        }
    }

    /**
     * Every caller in this class passes one of the three RingtoneManager types; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundName;
    }

    /** Saves the selected sound as a system ringtone, notification sound, or alarm */
    private void setAsSound(int position, int ringtoneType) {
		// External storage must be mounted. Live streams and, on devices without a phone radio,
		// ringtones are refused with a toast; otherwise SetRingtoneService receives the item, the
		// playlist folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent requestIntent = new Intent(this, SetRingtoneService.class);
                        requestIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        requestIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        requestIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(requestIntent);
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
            String typeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /** Shows track info */
    private void showTrackInfo(final AudioItem item, final AudioResult metadata) {
        // The task state is cleared at once, while the dialog work is posted to the handler.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed first, and a result identical to
                    // AudioResult.empty() counts as no data.
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    // Check whether there was anything back from shoutcast
                    if (metadata != null && metadata != AudioResult.empty()) {

                        // Merge shoutcast info with the item info
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line:
                        // item Radio and song X give Radio, an empty line, then X.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status line reads online for any non-zero status, followed by
                        // listener counts and bitrate, one per line.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year stay blank for streams; only the title, the stream
                    // block and the description are shown.
                    trackInfoArtist = "";
					trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /** Receives status information about the audio cache service */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    /** Receives status information about the playlist manager service */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's playlist with
				// the old one.
				boolean needsPlaylistRefresh = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The modes are read from preferences before the swap and forced onto the loaded
                // playlist, so the stored choices override whatever the playlist was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio269542_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back at once.
                    savePlaylist();

                    // Refresh the service's playlist if necessary
                    if (needsPlaylistRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refresh the seek bar in case the playlist has positioned a different track at the same position
                    isSeekBarSyncEnabled();
                    updateSeekBar();
                    isLoggingEnabled();

                    // Blink the current time while paused
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    isAutoPlayEnabled();
                }
            }
            else if ("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand the default playlist
                expandPlaylist();
            }
            else if ("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load but without saving, because the expand request already
				// asked the manager to save; the spinner is hidden even when no playlist came
				// back.
				boolean needsPlaylistRefresh = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio269542_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure the service is updated with the new playlist
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Refresh the service's playlist if necessary
                    if (needsPlaylistRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoPlayEnabled();
                }
                hideRefreshSpinner();
            }
            else if ("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
                    // screen.
                    PlaylistStatus newStatus = PlaylistStatus.valueOf(stringStatus);
                    switch (newStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Called to expand or reload the playlist as needed */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status triggers a fresh expansion
        // and SAVED a load within the one-day limit, while other statuses change nothing.
        if (playlistExpandable) {
            AdHelper.resume();

            // Check to see if the playlist needs to be expanded
            PlaylistStatus status = Audio269542_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(MAX_PLAYLIST_AGE);
            }
        }
    }

    /** Saves the playlist */
    private void savePlaylist() {
        Intent requestIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269542.PlaylistManager.action.SAVE", null, this, Audio269542_PlaylistManager.class);
        requestIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the playlist from its static slot, so the slot is filled before the
        // service starts.
        Audio269542_PlaylistManager.setCurrentPlaylist(playlist);
        startService(requestIntent);
    }

    /** Shows the track info read from an asset or file */
    private class AudioInfoDialogRunnable implements Runnable {
        /**
         * The track to show; info stays null when its asset could not be opened.
         */
        private AudioItem item;
        private AudioResult info;

        public AudioInfoDialogRunnable(AudioItem item) {
            this.item = item;
            this.info = null;
        }

        public AudioInfoDialogRunnable(AudioItem item, AudioResult info) {
            this.item = item;
            this.info = info;
        }

        @Override
        public void run() {
            // The progress dialog is removed rather than dismissed, so the next request builds it
            // again.
            removeDialog(GET_TRACK_INFO_DIALOG);

            if (info != null) {
                // File or asset info gives the artist, album and year; the title and description
                // are the item's own. Without info the item's title and description are shown with
                // empty artist, album and year.
                trackInfoTitle = item.title;
                trackInfoArtist = info.artist;
                trackInfoAlbum = info.album;
                trackInfoYear = info.year;
                trackInfoDescription = item.description;
            }
            else {
                trackInfoTitle = item.title;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
            }
            // Asset and file info never carry stream data, so that row is blank and the scroll
            // starts at the top.
            trackInfoShoutcast = "";
            trackInfoScrollY = 0;

            showingTrackInfo = true;
            showDialog(TRACK_INFO_DIALOG);
        }
    }

    /** Closes the progress dialog when there is no item to get info for */
    private class TrackInfoErrorRunnable implements Runnable {

        public TrackInfoErrorRunnable() {
        }

        @Override
        public void run() {
            // Removes the progress dialog, so the next request builds it again.
            removeDialog(GET_TRACK_INFO_DIALOG);
        }
    }

    /** Brings the cache states of the playlist items up to date */
    final class CacheSyncTask extends AsyncTask<Boolean, Void, Boolean> {

        /**
         * Runs on a background thread and reads the playlist and both service fields directly;
         * cancellation is checked before each item.
         */
        @Override
        protected Boolean doInBackground(Boolean... args) {

            // Whether anything in the cache changed
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {

                // A downloaded item is marked not downloaded when caching is off or its file is
                // missing. Example: caching on with the file present keeps the flag, while caching
                // off clears it.
                boolean deleteEnabled = CacheSettings.isCacheEnabled();
                boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean serviceActive = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(), and !serviceActive alone marks every PLAYING or STREAMING
                    // item STOPPED.
                    AudioItem currentItem = serviceActive ? audioService.getCurrentItem() : AudioItem.empty();
                    final int COUNT = playlist.size();
                    for (int i = 0; i < COUNT && !isCancelled(); i++) {

                        // Update the cache state
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            // Check if the cached file is missing
                            if (audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = audioCacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    boolean cachedFileFound = (deleteEnabled && isCachedFileFound(path));
                                    if (!cachedFileFound) {
                                        audioCacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }

                                // Start downloading if appropriate
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued remote, non-live items start downloading when
                                // auto-download is on.
                                if (autoCacheEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                }

                                // Stop items that are no longer playing
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!serviceActive || !isCurrentItem) {
                                        audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Save the state of the current item
                            if (serviceActive && isCurrentItem) {
                                // The current item's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; a stopped service
                                // leaves the state set above.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service, only the downloaded flags are checked.
                    final int ITEM_COUNT = playlist.size();
                    for (int i = 0; i < ITEM_COUNT && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (audioCacheService.hasItem(path) && audioCacheService.getItem(path).downloaded
                                    && !(deleteEnabled && isCachedFileFound(path))) {
                                audioCacheService.setDownloaded(path, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean update) {

            // Update the playlist adapter if needed
            if (!isCancelled() && update && playlistView != null) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
