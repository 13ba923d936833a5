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

/**
 * The activity is its own click listener for every transport button and its own item-click and
 * context-menu listener for PlaylistAdapter, so row taps and long presses come back here with a
 * playlist position.
 */
public class Audio269666 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    private static boolean sRetainedFlag = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();

    /**
     * These first three keys go into this activity's own getPreferences file; savePlaylistPosition
     * writes them and refreshPlaylistView reads the list index back to restore scrolling.
     */
    private final static String PREF_PLAYER_STATE = "playerState";
    private final static String PREF_LIST_INDEX = "listIndex";
    private final static String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * These two keys live in the named "AudioActivity" preferences file instead and hold enum
     * constant names, which getRepeatMode and getShuffleMode turn back into enums with valueOf.
     */
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    private final static int DIALOG_PROGRESS = 3;
    private final static int DIALOG_TRACK_INFO = 2;
    /**
     * The three RC_ codes serve as permission request codes, as values of pendingPermissionRequest
     * and as the selector in requestSavePermission that maps each one to a RingtoneManager type.
     */
    private final static int RC_RINGTONE = 1;
    private final static int RC_NOTIFICATION_SOUND = 2;
    private final static int RC_ALARM_SOUND = 3;
    /**
     * Kept apart from the RC_ codes so onActivityResult can tell the return from the system
     * write-settings screen from any other result.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private int toolbarSwatchColor;
    /**
     * Mirrors the text last put in the title view through setTitleText; it is saved in the
     * instance state and compared against the no_track string to decide whether a stopped player
     * blanks the title.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Reconciles cache records with the playlist after the cache service connects; onStop cancels
     * it and drops the reference.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated in onCreateDialog for the track info dialog and filled in onPrepareDialog; it stays
     * null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * The track info fields are the dialog's model: the fetch callbacks write them,
     * onPrepareDialog renders them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while the progress dialog shows; it is saved as a
     * parcelable so a recreated activity knows a fetch was under way, and cleared when the fetch
     * finishes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the raw response kept by AudioLoadCallback.onError and is compared with a stream URI
     * in isNewBadHtml; volatile so a write made on any thread is visible to the later read.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list has to be expanded by the playlist manager; it decides whether the
     * refresh action exists, whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshPlaylistView or service connection starts track 0 and then clears
     * the flag.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager playlistLayoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is available.
     */
    private boolean refreshSpinnerActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen; its OK button and cancel listener reset it,
     * and onSaveInstanceState uses it to decide whether to capture the scroll offset.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheClient;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks the label resource as not yet looked up; onCreate resolves it once and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int appLabelRes = -1;
    /**
     * -1 in either field means no ringtone request is pending; otherwise they hold the RC_ code
     * and playlist index chosen in the context menu until the permission steps finish.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Starts as STREAM and is refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType podcastPreferenceMode = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint values; applyToolbarColors, which onCreate calls, replaces them before any
     * indicator is drawn.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true only when onServiceConnected runs, while serviceBindRequested turns
     * true as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still on its way; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the matching branches
     * in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Current phase of the blinking time display; the blink runnable flips it on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created in a field initializer on the thread that constructs the activity, so posts from
     * fetch callbacks run their dialog work on that thread's looper.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Links the activity to AudioService; the binder is expected to be a ServiceBinder whose
     * serviceRef yields the service instance.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar right away because the service may already be playing when
            // the activity attaches.
            updateSeekBar();

            // A paused service gets the blinking time display straight away, matching the Paused
            // branch of AudioServiceReceiver.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two lists: when the service already holds a non-empty list equal to
            // ours, its instance replaces ours so both share one current index and playback state.
            // A non-empty list that differs stays in the service, so that list keeps playing and
            // isPlayingCurrentPlaylist reports false for this screen.
            if ((playlist != null) && (audioService != null)) {
                Playlist pl = audioService.getPlaylist();
                if ((pl != null) && (pl.size() != 0)) {
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;

                        // we just attached to an existing playlist, so set the index to 0
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter has to be pointed at the adopted instance too, or the rows
                        // would show the discarded list's state.
                        PlaylistAdapter pa = (PlaylistAdapter) playlistRecycler.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(pl);
                        }
                    }
                } else {
                    // An empty or missing service list receives ours, with autoplay off so handing
                    // it over starts nothing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn last because getRepeatMode and getShuffleMode can fall back
            // to the service's modes, which are only readable now.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Links the activity to AudioCacheService in the same way, then selects this screen's cache
     * record and starts CacheStatusTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("Audio269666_cache.dat");
            // Bring the cache states of the playlist's items in line with the selected cache
            cacheStatusTask = new CacheStatusTask();
            // The task reads every field through this reference, so it must be set before execute.
            cacheStatusTask.activity = Audio269666.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheClient is dropped together with the flag so nothing keeps using a session from
            // a disconnected service.
            cacheClient = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and hidden: with blinkOn false the
     * first tick hides it and sets blinkOn true, and the next tick shows it again. Nothing happens
     * until the view has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service for the playback position once a second, updating both the bar and the
     * time text. It reposts itself only while the service reports isPlaying, so polling ends by
     * itself after a pause or stop and updateSeekBar starts it again.
     */
    private Runnable seekUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position is known; the text then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns "audio_event", the lower-cased activity type followed by a suffix.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent screens come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The audio_main layout holds the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_main);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onToolbarSwatchReady(int themeColor, int primaryColor) {
        if (themeColor != -1) {
            toolbarSwatchColor = themeColor;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(primaryColor);
    }

    /**
     * Works out the tint colours and applies them: -1 resolves the primary text colour from the
     * toolbar theme attribute, any other value is used as is. If the attribute does not resolve,
     * primaryColor keeps its previous value.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeResID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResID != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResID));
            }
        } else {
            primaryColor = toolbarColor;
        }

        // The secondary colour equals the primary unless the toolbar theme provides its own
        // secondary text colour, derived from the primary.
        secondaryColor = primaryColor;
        int themeResID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResID != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResID), primaryColor);
        }

        // Play, pause, previous and next, the title and both time labels take the primary colour;
        // the shuffle and repeat indicators start with the secondary colour, and the update
        // methods later recolour whichever mode is active.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269666_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons and the list, restores the saved
     * state, then either loads the playlist or waits for a load already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio269666_activity_title);

        // The controls come from a ViewStub; NO_ID lets the inflated root keep the id from its own
        // layout file, which is what onToolbarSwatchReady later looks up as a LinearLayout.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(View.NO_ID);
            View inflated = v.inflate();
            if (inflated == null) {
                v.setVisibility(View.GONE);
            }
        }

        // Every control sends its clicks to onClick, which tells them apart by view id.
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

        playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when only row content changes.
        playlistRecycler.setHasFixedSize(true);

        playlistLayoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(playlistLayoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelResource(this);
        }

        // haveTrackInfo is true when a fetch was pending or the info dialog was showing; it picks
        // the playlist max age below so the track info state survives recreation.
        boolean haveTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                haveTrackInfo = true;
            } else {
                haveTrackInfo = showingTrackInfo;
            }
            // Missing keys come back as null, which onPrepareDialog treats like an empty field and
            // hides.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written back through setTitleText so both the view and
            // statusText hold it.
            if (statusText != null) {
                setTitleText(statusText);
            }

            refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;

        // When the manager is idle, an expandable list is requested from the manager, with a max
        // age of 24 * 60 * 60 * 1000 = 86,400,000 ms normally and 0 when track info is involved. A
        // plain list is built synchronously from the resource arrays and shown at once.
        if (!Audio269666_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269666_track_types, R.array.Audio269666_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(((!showingTrackInfo) && !haveTrackInfo) ? (24 * 60 * 60 * 1000) : 0);   // 24 hours
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio269666/playlist_752433_544913_269666";
                // addTracks returns the expander that actually carries the tracks, and the
                // remaining settings and build are applied to that one.
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Audio269666_track_files, R.array.Audio269666_track_titles, R.array.Audio269666_track_descriptions, R.array.Audio269666_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is already loading or expanding, no second request is made; on a
            // fresh start the expandable flags are recomputed, and after recreation the restored
            // values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio269666_track_types, R.array.Audio269666_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio269666_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Resolves theme colours now; onToolbarSwatchReady may override them later with a swatch
        // colour.
        applyToolbarColors(-1);
    }

    /**
     * Asks the manager to load the saved JSON list no older than expandLimit milliseconds; the
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long expandLimit) {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.action.LOAD", null, Audio269666.this, Audio269666_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269666_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", expandLimit);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    Toast.makeText(Audio269666.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    wasHandled = true;
                } else {
                    Toast.makeText(Audio269666.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    wasHandled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is stored first so refreshPlaylistView can restore it once
                // the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                wasHandled = true;
                break;
            case R.id.share: {
                    String listeningTo = "";
                    // The share text prefers what the service is playing: its now-playing title
                    // unless that is the no_track text, followed by the URI when the item shows
                    // its URL.
                    if ((audioService != null) && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                            if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                            listeningTo = getString(R.string.listening_to, title);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if ((audioItem != null) && audioItem.showsUrl()) {
                            if (listeningTo.length() > 0) {
                                listeningTo = listeningTo + " ";
                            }
                            listeningTo = listeningTo + audioItem.uri;
                        }
                    } else if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                    // Nothing to describe, so the app name is shared instead.
                    if (listeningTo.length() == 0) {
                        listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    startActivity(shareIntent);

                    wasHandled = true;
                }
                break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat choices are handled here only with a playlist loaded; otherwise the item
            // goes on to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through startService with the service's stop action rather
                    // than a direct call.
                    startService(new Intent(audioService.getStopAction(), null, Audio269666.this, audioService.getClass()));
                }
                wasHandled = true;
        }

        boolean superWasCalled = wasHandled;
        // True when handled here or by the superclass.
        if (superWasCalled || super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a preference changed elsewhere takes effect.
        podcastPreferenceMode = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service if
        // it is not running, and serviceBindRequested blocks a second bind until the connection
        // arrives or onStop resets it.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, Audio269666.this, AudioService.class);
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Listens for the service's state, title, position, track and error broadcasts, which
            // AudioServiceReceiver handles.
            final IntentFilter mainFilter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
            mainFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mainFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
            mainFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
            mainFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
            mainFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, mainFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Results of SetRingtoneService arrive on these two actions.
            final IntentFilter mainFilter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
            mainFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
            mainFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, mainFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The manager's load, save, expand and error broadcasts drive PlaylistManagerReceiver.
            final IntentFilter playlistFilter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Called again here because onStop nulls seekBar; if the service is not connected yet, the
        // bar is found and disabled until onServiceConnected.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Storing the scroll position on every pause means refreshPlaylistView can restore it even
        // if the process is later killed.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop, but not while the manager is itself saving or
        // expanding, so two writes to the same file are not started together.
        if (playlistExpandable && !Audio269666_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            // cancel(true) makes the task's loop stop at its next isCancelled check and keeps
            // onPostExecute from touching the list.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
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

        // Dropping these views makes the next updateSeekBar look the bar up again and push the
        // current title.
        trackTitleView = null;

        seekBar = null;

        // The spinner is collapsed here; onRestart starts the work again if needed.
        hideRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, an expandable list is refreshed according to the manager's last status:
        // EXPANDED expands again and SAVED reloads the file with the 24-hour limit.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio269666_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);   // 24 hours
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blink timer is stopped so its runnable no longer touches views of a destroyed
        // activity.
        blinkTimer.stop();

        // A running track info fetch is cancelled so its callback cannot show a dialog on this
        // instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These keys mirror the ones onCreate restores, so a key renamed on one side must be
        // renamed on the other.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only captured while the info dialog shows; otherwise the last
        // stored value is written.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Asks the manager to expand the resource track list into a full playlist. A template carrying
     * id, modes and class name is handed over through the static setCurrentPlaylist, the resource
     * ids travel in the intent, and SAVE_AFTER_EXPANDING has the result written to the JSON file
     * before PLAYLIST_EXPANDED is broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269666_PlaylistManager.class);
        Playlist.PlaylistExpander playlistTemplate = new Playlist.PlaylistExpander(this);
        playlistTemplate.id = "Audio269666/playlist_752433_544913_269666";
        playlistTemplate.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistTemplate.shuffleMode = getShuffleMode();
        playlistTemplate.repeatMode = getRepeatMode();
        playlistTemplate.className = getClass().getName();
        Audio269666_PlaylistManager.setCurrentPlaylist(playlistTemplate.build());
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269666_track_files);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269666_track_titles);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269666_track_descriptions);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269666_track_types);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269666_playlist.json");
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, with this activity as the item-click and context-menu
     * listener, and afterwards only swaps in the current playlist.
     */
    private void refreshPlaylistView() {
        if (playlistRecycler != null) {
            if (playlistRecycler.getAdapter() == null) {
                playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269666));
            } else {
                PlaylistAdapter pa = (PlaylistAdapter) playlistRecycler.getAdapter();
                if (pa != null) {
                    pa.setPlaylist(playlist);
                }
            }

            // Restores the list scroll from the stored index, 0 when nothing was stored.
            int listIndex = 0;
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                listIndex = sharedPrefs.getInt(PREF_LIST_INDEX, 0);
                if (playlistLayoutManager != null) {
                    playlistLayoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 only if the service is stopped, or paused on a
            // different list; a service paused on this list keeps its position.
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The manager reads the list to save from the static setCurrentPlaylist, so it must be set
     * before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.action.SAVE", null, Audio269666.this, Audio269666_PlaylistManager.class);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269666_playlist.json");
        Audio269666_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The stored name wins, OFF when none is stored; valueOf throws IllegalArgumentException for a
     * name that matches no constant. Without preferences the local playlist, then the service,
     * then OFF supply the mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retval = null;

        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String mode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            retval = Playlist.RepeatMode.valueOf(mode);
        }

        if (retval == null) {
            if (playlist != null) {
                retval = playlist.repeatMode;
            } else if (audioService != null) {
                retval = audioService.getRepeatMode();
            } else {
                retval = Playlist.RepeatMode.OFF;
            }
        }

        return retval;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retval = null;

        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String mode = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            retval = Playlist.ShuffleMode.valueOf(mode);
        }

        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else if (audioService != null) {
                retval = audioService.getShuffleMode();
            } else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retval;
    }

    private void savePlaylistPosition() {
        // save the position of the top item in the list.
        if (playlistLayoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            int firstPos = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == -1) {
                firstPos = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt(PREF_LIST_INDEX, firstPos);

                    // Playback state name and current index are stored only when a playlist
                    // exists; the list index is stored either way.
                    if (playlist != null) {
                        prefsEdit.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        prefsEdit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Selects the track in the local list, then, only if the adapter has an item at that index and
     * the service is known, hands the list to the service and sends a play intent with the index.
     * Example: index 3 sets the local current index to 3 and sends TRACK_INDEX 3.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter pa = (PlaylistAdapter) playlistRecycler.getAdapter();
        AudioItem item = (pa != null) ? pa.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio269666.this, audioService.getClass());
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so that updateSeekBar pushes the new track's title.
            trackTitleView = null;

            // If the service is not bound yet, the play intent itself is used to bind;
            // onServiceConnected then updates the seek bar.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced onto the toolbar with its icon, or removed entirely when
        // hidden.
        if (shareMenuVisible) {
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

        // The refresh item is kept only for expandable lists; a spinner requested earlier is shown
        // now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerActive) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Ticks the submenu entries that match the current modes each time the menu opens, so menu and
     * indicator buttons agree.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem viewItem = menu.findItem(R.id.shuffle_mode);
        if (viewItem != null) {
            SubMenu shuffleMenu = viewItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem viewmodeItem = menu.findItem(R.id.repeat_mode);
        if (viewmodeItem != null) {
            SubMenu viewSubmenu = viewmodeItem.getSubMenu();
            if (viewSubmenu != null) {
                int itemID = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemID = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = viewSubmenu.findItem(itemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs every time a managed dialog is shown. For the info dialog it fills the cached view from
     * the trackInfo fields; for the progress dialog it starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                String title = trackInfoTitle;

                TextView scTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (scTitle != null) {
                    // An empty or null title is replaced by the track_has_no_title text.
                    if ((title != null) && (title.length() > 0)) {
                        scTitle.setText(title);
                    } else {
                        title = getString(R.string.track_has_no_title);
                        scTitle.setText(title);
                    }
                }

                // Each section below follows one rule: heading, divider and text are shown when
                // the value is non-empty and all three are set GONE otherwise, so empty fields
                // leave no gap.
                View scHeading = trackInfoView.findViewById(R.id.artist_heading);
                View scLine = trackInfoView.findViewById(R.id.artist_line);
                TextView scText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }
                    if (scText != null) {
                        scText.setText(trackInfoArtist);
                        scText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }
                    if (scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                }

                scHeading = trackInfoView.findViewById(R.id.album_heading);
                scLine = trackInfoView.findViewById(R.id.album_line);
                scText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }

                    if (scText != null) {
                        scText.setText(trackInfoAlbum);
                        scText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }

                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }

                    if (scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                }

                scHeading = trackInfoView.findViewById(R.id.year_heading);
                scLine = trackInfoView.findViewById(R.id.year_line);
                scText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }

                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }

                    if (scText != null) {
                        scText.setText(trackInfoYear);
                        scText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }

                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }

                    if (scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                }

                scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }

                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }

                    if (scText != null) {
                        scText.setText(trackInfoShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }

                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }

                    if (scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                }

                scHeading = trackInfoView.findViewById(R.id.description_heading);
                scLine = trackInfoView.findViewById(R.id.description_line);
                scText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }

                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }

                    if (scText != null) {
                        scText.setText(trackInfoDescription);
                        scText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the text just set has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }

                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }

                    if (scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Live items fetch stream metadata unless their URI equals lastBadHtml, in which case
            // the dialog opens with an empty result.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        AudioLoadCallback cbl = new AudioLoadCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(cbl);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    final AudioInfoListener listener = new AudioInfoListener(this, item);

                    // Asset items are opened as file descriptors, with the playlist folder
                    // prepended when set; for example folder "audio" and URI "a.mp3" open
                    // "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                url = assetFolder + "/" + url;
                            }
                            task.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new ShowAudioInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other item has its URI passed to FileInfoTask.
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (mainHandler != null) {
                mainHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Builds each managed dialog once; the activity keeps it until removeDialog, and
     * onPrepareDialog refreshes it before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Audio269666.this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio269666.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(Audio269666.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next showDialog creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Menu entries carry the playlist index as their item id and the action as their group id, as
     * set up in onCreateItemContextMenu; an id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean wasHandled = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Ringtone, notification and alarm choices first need permission to write
                    // system settings; only once it is held does the storage permission step in
                    // requestSavePermission run.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSavePermission(RC_RINGTONE, index);
                            break;
                        }
                        requestWriteSettingsPermission(RC_RINGTONE, index);
                    }
                    break;
                }
                case 2: {
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestSavePermission(RC_NOTIFICATION_SOUND, index);
                            break;
                        }
                        requestWriteSettingsPermission(RC_NOTIFICATION_SOUND, index);
                    }
                    break;
                }
                case 3: {
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestSavePermission(RC_ALARM_SOUND, index);
                            break;
                        }
                        requestWriteSettingsPermission(RC_ALARM_SOUND, index);
                    }
                    break;
                }
                case 4: {
                    // Sharing a row builds the text from that row's item, falling back to the app
                    // name, and reports a missing item or playlist with a toast.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String listeningTo = buildNowPlayingText(audioItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(Audio269666.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio269666.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The info request only stores the item and opens the progress dialog;
                            // onPrepareDialog then starts the fetch.
                            audioItem.type.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Downloads apply only to downloadable, non-live items; with the cache
                        // service bound the call goes to it directly, otherwise a DOWNLOAD intent
                        // starts it. Group 11 asks for autoplay and group 12 does not.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrack(index);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(index);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop act only when the service is playing this list and the index
                    // is valid.
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio269666.this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio269666.this, audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    // Resetting progress seeks the service to 0 when it plays this list at a valid
                    // index and records progress 0 in the cache; with another list only the cache
                    // record is reset. The rows are redrawn only when something was reset.
                    if ((audioService != null) && (playlist != null)) {
                        boolean progressReset;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            progressReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            progressReset = true;
                        } else {
                            progressReset = false;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deleting a cached file uses the bound service when present and
                                // otherwise a DELETE intent.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above reports the item as handled, even when its branch changed
            // nothing.
            wasHandled = true;
        } else {
            wasHandled = super.onContextItemSelected(item);
        }

        return wasHandled;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();
            if (viewID == R.id.play) {
                // Play hands the service this list and starts at the local current index, or 0
                // without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio269666.this, audioService.getClass());
                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio269666.this, audioService.getClass()));
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio269666.this, audioService.getClass()));
                }
            } else if (viewID == R.id.prev) {
                // When the service plays this list, previous and next are sent to it; otherwise
                // only the local cursor moves and the rows are redrawn to show the new selection.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio269666.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewID == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio269666.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewID == R.id.indicator_shuffle) {
                // Tapping the shuffle indicator toggles between SEQUENTIAL and SHUFFLE and
                // confirms with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewID == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        int index = position;
        // Negative positions, such as -1 for a row that no longer has a position, are ignored.
        if (index >= 0) {
            playTrack(index);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu, with the group id naming the action and the item id carrying
     * the row index for onContextItemSelected; nothing is added for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        int index = position;
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                String title = audioItem.title;
                contextMenu.setHeaderTitle(title);

                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                // The ringtone entry appears only on devices with telephony.
                if (hasTelephony()) {
                    contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationSoundAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True only when the service is known and its list matches the displayed one by isSameAs, so
     * the playlist instances need not be identical.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean retVal = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist pl = audioService.getPlaylist();
            retVal = playlist.isSameAs(pl);
        }
        return retVal;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. External
     * storage must be mounted and the index valid; live streams are refused, and a ringtone is
     * refused on devices without telephony, each with a toast.
     */
    private void setRingtone(int index, int type) {
        boolean okToCopy = false;

        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist != null ? (playlist.isValidIndex(index) ? playlist.getItem(index) : null) : null);
                if (item != null) {
                    okToCopy = true;

                    if (item.type.isLive()) {
                        okToCopy = false;

                        String typeName = ringtoneTypeName(type);
                        String formatStr = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast toast = Toast.makeText(this, formatStr, Toast.LENGTH_LONG);
                        toast.show();
                    } else if ((!(hasTelephony())) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        okToCopy = false;

                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (okToCopy) {
                        // The item, the playlist folder and the RingtoneManager type go to the
                        // service; its outcome comes back as a SetRingtoneReceiver broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String typeName = ringtoneTypeName(type);
            String formatStr = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast toast = Toast.makeText(this, formatStr, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private boolean isNewBadHtml(String url) {
        // A null URL counts as not new, so the fetch is skipped.
        return ((url != null) && (!(url.equals(lastBadHtml))));
    }

    private boolean isCachedFile(String url) {
        // False without a bound cache service or for an empty URL; otherwise checks that a file
        // exists at the cache service's path for the URL.
        return (audioCacheService != null) && (url != null) && (url.length() > 0) && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Formats a share line from an item. Example: title "Intro", artist "Band", no album or year
     * gives "Intro (Band)", then the URI is appended after a space when the item shows its URL;
     * without a title only the URI is used. The result is always wrapped in the listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String listeningToTitle = "";    // no "current track" or "unknown title" string.

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        // only the year is left
                        title += year;
                    }
                    title += ")";
                }

                if (item.showsUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                listeningToTitle = title;
            } else {
                String url = item.uri;
                listeningToTitle = (((url != null) && (url.length() > 0)) ? item.uri : "");
            }
        }

        return getString(R.string.listening_to, listeningToTitle);
    }

    /**
     * Applies the playlist manager's results: loaded and expanded lists replace the displayed one,
     * a failed load falls back to expanding, and an expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSame is decided before the playlist field is replaced; it is true only with a
                // known service holding no list or a list equal to the old one, which also
                // guarantees audioService is non-null where it is used below.
                boolean isSame = false;
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    if ((pl == null) || (pl.isSameAs(playlist))) {
                        isSame = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio269666_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // The loaded list takes the modes stored in preferences, which overrides
                    // whatever the file held.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergeResumePosition has to run before the view refresh so the rows show the
                    // current track carried over from the service.
                    mergeResumePosition(playlist);

                    refreshPlaylistView();
                    updateIndicators();
                    // Saving again writes the loaded list back with the current modes and resume
                    // position.
                    savePlaylist();

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service on this list restarts the time blinking that the refresh
                    // does not restore.
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the list is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except no save is needed because the manager already saved
                // after expanding, and the spinner is taken down.
                boolean isSame = false;
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    if ((pl == null) || (pl.isSameAs(playlist))) {
                        isSame = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio269666_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeResumePosition(playlist);

                    refreshPlaylistView();
                    updateIndicators();

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // the user isn't notified when we successfully save.
            } else if ("com.velvavo.lgusndapplroffln.Audio269666.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws for
                // any other name; only ERROR_EXPANDING changes the UI.
                String status = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);

                    switch (plStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Copies the service's broadcasts into the controls, but only while the service plays the
     * displayed list; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                    intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf throws for null or
                    // any other text.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Stopped: {
                            // Stopped resets the bar, shows the play button, stops blinking and
                            // blanks the title unless it already shows the no_track text.
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && (!(statusText.equals(getString(R.string.no_track))))) {
                                setTitleText("");
                            }
                            break;
                        }
                        // Preparing shows the new title and the pause button and resets the
                        // position to 0 before playback starts.
                        case Preparing: {
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // Playing goes through updateSeekBar, which sets the new duration and
                            // restarts the one-second polling.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so each row's play state indicator
                    // follows the service.
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                    // A missing or empty title becomes the no_track text.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        // a stopped player clears the title unless it already shows the "no track" text
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if ((state == AudioService.PlaybackState.Stopped) && (statusText != null) && (!(statusText.equals(getString(R.string.no_track))))) {
                                text = "";
                            }
                        }
                    }
                    setTitleText(text);
                } else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                    final String message = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
                    if (message != null) {
                        // Error messages from the service replace the title text.
                        setTitleText(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Shows stream metadata for a live item. The fetch state is cleared at once, and the dialog
     * work is posted to mainHandler, where the progress dialog is removed and the info fields are
     * filled.
     */
    private void showTrackInfo(final AudioItem item, final AudioResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // Only a result other than the AudioResult.empty() instance, compared by
                    // reference, adds stream details: the stream's song title goes under the item
                    // title after two line separators, and the status lines list online state,
                    // current and unique listeners, peak, max and bitrate, one per line.
                    if ((result != null) && (result != AudioResult.empty())) {
                        String newline = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String onlineString = result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast =
                                onlineString + newline +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata has no artist, album or year, so these are cleared to keep
                    // values from an earlier track out of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Before API 23 no special permission is needed and the answer is true; from then on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen the permission is read again instead of relying on
        // resultCode; if granted, the pending choice continues to the storage permission step,
        // otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionPosition != -1)) {
                    requestSavePermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Remembers the choice, then asks the user; yes opens the system write-settings page for this
     * app and waits for onActivityResult, while no or a dismissal clears the pending choice.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                }
        );
    }

    /**
     * With storage permission already granted, the ringtone is set at once and the pending choice
     * cleared. Otherwise the system request is made, after a rationale dialog when Android asks
     * for one, and the answer arrives in onRequestPermissionsResult.
     */
    private void requestSavePermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = index;

        if (ContextCompat.checkSelfPermission(Audio269666.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio269666.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The pending RC_ code doubles as the permission request
                                        // code, so onRequestPermissionsResult knows which sound
                                        // type was chosen.
                                        ActivityCompat.requestPermissions(Audio269666.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case RC_RINGTONE: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case RC_NOTIFICATION_SOUND: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case RC_ALARM_SOUND: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Applies a granted storage permission to the pending index; an empty grantResults array, as
     * from an interrupted request, is treated as denied. The pending fields are cleared afterwards
     * in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RC_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RC_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RC_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener);
        Dialog dlg = builder.create();
        dlg.show();
    }

    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // hands the new playlist to the service, keeping the service's current track when both lists match
    private void mergeResumePosition(Playlist mergedPlaylist) {
        // Without a service or a merged list, nothing is merged or handed over.
        if ((audioService != null) && (mergedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds this exact instance, only the playback state is
                // copied. A different instance holding a different list is left in place and the
                // method returns without handing anything over.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(mergedPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the service's current
                    // item; otherwise that item is looked up in the merged list, first by item and
                    // then by URI. Example: service index 3 holds X while Y plays, and Y sits at 5
                    // in the merged list, so the merged list's current index becomes 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = mergedPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = mergedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (mergedPlaylist.isValidIndex(trackIndex)) {
                        mergedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                mergedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no list reaches this point directly and receives the merged list
            // without a copied state.
            audioService.setPlaylist(mergedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Both indicators are drawn from the modes stored in preferences, with their fallbacks.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL and any other value show the shuffle icon in the secondary colour; SHUFFLE keeps
     * the drawable and switches it to the primary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    Drawable icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleView.setImageDrawable(icon);
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Drawable icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleView.setImageDrawable(icon);
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, reshuffling each when
     * SHUFFLE is chosen. The service's list is reshuffled only when it matches the displayed one,
     * or when none is displayed, so another list keeps its order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        } else {
            pl = null;
        }
        if (pl != null) {
            pl.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameAsDisplayed = true;
                if (playlist != null) {
                    sameAsDisplayed = pl.isSameAs(playlist);
                }
                if (sameAsDisplayed) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is persisted so getShuffleMode and later loads pick it up; commit writes it
        // synchronously.
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                prefsEdit.commit();
            }
        }

        // A null or empty message shows no toast; the menu calls pass null.
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            Drawable icon;
            switch (repeatMode) {
                case OFF: {
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(icon);
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatView.setImageDrawable(icon);
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(icon);
                    int color = ThemeUtils.resolveColor(Audio269666.this, R.attr.colorPrimary);
                    repeatView.setColorFilter(color);
                    color = primaryColor;
                    repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(icon);
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local list, redraws the indicator and persists
     * the mode name for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(PREF_REPEAT_MODE, repeatMode.name());
                prefsEdit.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Looks the bar up again each time, since onStop nulls it. The bar is enabled only while the
     * service plays this list: the maximum becomes the duration, -1 for position or duration shows
     * "0:00", and polling starts if playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enabled = (audioService != null) && isPlayingCurrentPlaylist();
            if (enabled) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null trackTitleView, as after onStop or playTrack, also means the title
                    // has to be refreshed from the service.
                    if (trackTitleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int audioPosition = audioService.getPosition();
                    if (audioPosition != -1) {
                        seekBar.setProgress(audioPosition);
                        setCurrentTimeText(TimeFormatter.format(audioPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int audioDuration = audioService.getDuration();
                    if (audioDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(audioDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service still plays this list; the time
                // text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play and pause buttons are brought in line with the service at the same moment.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the bar and time text back to zero, looking the bar up first if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * After stopping, the time view is made visible because the timer may have stopped in its
     * hidden phase; if the view was never looked up, the timer is left running.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (timeCurrentView != null)) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service is on this list; every other
        // case shows the play button.
        if ((isPlaying) && isPlayingCurrentPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each time setter looks its view up once and keeps it; a missing view means the text is
     * dropped silently.
     */
    private void setTotalTimeText(String timeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still holds the
     * latest title.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Without the menu item yet, the request is stored in refreshSpinnerActive and
     * onCreateOptionsMenu replays it; with the item, its action view is expanded and the stored
     * request cleared.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerActive = false;
        } else {
            refreshSpinnerActive = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerActive = false;
    }

    /**
     * True when no TelephonyManager is available; false only when the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean retVal = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            retVal = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return retVal;
    }

    /**
     * Background pass that brings cache records in line with the playlist and the service. It
     * returns whether any record changed, and onPostExecute then redraws the rows; its activity
     * field must be set before execute.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio269666 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean autocache = CacheSettings.isCacheEnabled();
                boolean allowQueue = CacheSettings.isAutoDownloadEnabled();

                // With a service, stale PLAYING or STREAMING records of tracks that are not
                // current are set to STOPPED, QUEUED items are restarted when auto-download is
                // enabled, and the current track of this list gets STREAMING, PLAYING or PAUSED
                // from the service.
                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int listCount = activity.playlist.size();
                    // The loop checks isCancelled on every item so cancel(true) from onStop ends
                    // the pass early.
                    for (int i = 0; (i < listCount) && (!(isCancelled())); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String urlString = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(urlString)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(urlString);

                                // clear the downloaded flag when caching is off or the cached file is gone
                                if (cacheItem.downloaded) {
                                    boolean isCached = autocache && activity.isCachedFile(urlString);
                                    if (!isCached) {
                                        activity.audioCacheService.setDownloaded(urlString, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                if ((allowQueue) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Only downloadable, non-live items are queued for download
                                    // again, without autoplay.
                                    if ((item.isDownloadable()) && (!(item.type.isLive()))) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!isSame) || (!isCurrentItem)) {
                                        activity.audioCacheService.setStatus(urlString, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (isSame && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(urlString, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(urlString, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(urlString, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked.
                    int listCount = activity.playlist.size();
                    for (int i = 0; (i < listCount) && (!(isCancelled())); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String urlString = item.uri;

                            // clear the downloaded flag when caching is off or the cached file is gone
                            if (activity.audioCacheService.hasItem(urlString)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(urlString);
                                if (cacheItem.downloaded) {
                                    boolean isCached = autocache && activity.isCachedFile(urlString);
                                    if (!isCached) {
                                        activity.audioCacheService.setDownloaded(urlString, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean)result;

            // A cancelled task leaves the list alone even if records changed.
            if (!(isCancelled())) {
                if (changedResult) {
                    if (activity.playlistRecycler != null) {
                        RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Carries metadata fetch results for a live item back to the activity: a result goes to
     * showTrackInfo, while errors only record the response for the two codes below.
     */
    static final class AudioLoadCallback implements MetadataFetchTask.ResultListener {
    
        final Audio269666 outer;
    
        final AudioItem item;

        AudioLoadCallback(Audio269666 activity, AudioItem audioItem) {
        
            outer = activity;
            item = audioItem;
        
        }

        @Override
        public final void onResult(AudioResult result) {
        
            outer.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String response, int responseCode) {
       
            // for these codes the raw response is kept
            switch(responseCode) {
            
                case MetadataFetchTask.ERROR_HTTP:
                case MetadataFetchTask.ERROR_BAD_HTML: {
                
                    outer.lastBadHtml = response;
                }
            
            }
        
        }

    }

    /**
     * Receives file or asset track info for a non-live item and shows it in the dialog with
     * artist, album and year, no stream details and the item's description.
     */
    static final class AudioInfoListener implements TrackInfoListener {
    
        final Audio269666 outer;
    
        final AudioItem item;

        AudioInfoListener(Audio269666 activity, AudioItem audioItem) {
      
            outer = activity;
            item = audioItem;
        
        }

        @Override
        public final void onTrackInfo(AudioResult trackInfo) {
        
            // The progress dialog is removed first so the info dialog replaces it.
            outer.removeDialog(DIALOG_PROGRESS);
            outer.trackInfoTask = null;
            outer.trackInfoTitle = item.title;
            // A null track info gives empty strings, so the dialog never shows leftover values from
            // an earlier track.
            if(trackInfo != null) {
            
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            
            }else {
            
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            
            }
        
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            // Here the pending item is cleared after showingTrackInfo is set. ShowAudioInfoRunnable
            // clears it before the fields are filled.
            outer.pendingTrackInfoItem = null;
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    
    }

    /**
     * Fallback posted when an asset cannot be opened; it shows the info dialog with only the
     * item's title and description.
     */
    static final class ShowAudioInfoRunnable implements Runnable {
    
        final Audio269666 outer;
    
        final AudioItem item;

        ShowAudioInfoRunnable(Audio269666 activity, AudioItem audioItem) {
       
            outer = activity;
            item = audioItem;
        
        }

        @Override
        public final void run() {
       
            outer.removeDialog(DIALOG_PROGRESS);
            outer.trackInfoTask = null;
            outer.pendingTrackInfoItem = null;
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        
        }
    
    }
}
