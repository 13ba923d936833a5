/*
 * Shows an audio playlist in a RecyclerView with play, pause, skip, shuffle and repeat controls,
 * and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or, when those
 * arrays call for expansion, loaded or expanded by the Audio269537_PlaylistManager service, which
 * answers through broadcasts that PlaylistManagerReceiver handles. onStart binds both services and
 * registers three receivers, and onStop saves the playlist, cancels the cache sync task, unbinds
 * and unregisters, so the two must stay paired. Shuffle and repeat modes live in shared
 * preferences and are pushed both to the shown playlist and to the service's playlist. A per-track
 * context menu offers track info, downloads, sharing, and setting a track as ringtone,
 * notification or alarm sound; that last group passes through write-settings and storage
 * permission steps that carry a pending action and track index between callbacks.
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
import android.text.format.DateUtils;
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
import com.velvavo.lgusndapplroffln.CacheItem.CacheState;
import com.velvavo.lgusndapplroffln.Playlist.AdvanceReason;
import com.velvavo.lgusndapplroffln.Playlist.RepeatMode;
import com.velvavo.lgusndapplroffln.Playlist.ShuffleMode;
import com.velvavo.lgusndapplroffln.PlaylistAdapter.ItemClickListener;
import com.velvavo.lgusndapplroffln.PlaylistAdapter.ItemContextMenuListener;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every transport button wired in onCreate.
 * setupAdapter also passes it to PlaylistAdapter as both the row click listener and the row
 * context-menu listener, so row taps land in onItemClick and long presses land in
 * onCreateItemContextMenu.
 */
public class Audio269537 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ItemContextMenuListener {

	// Constants
	private static final int CX_RINGTONE = 1;
	/**
	 * Context-menu group ids, including CX_RINGTONE above. onCreateItemContextMenu adds each entry
	 * with one of these as the group id and the track index as the item id, and
	 * onContextItemSelected switches on the group id and reads the index back from the item id.
	 * The values must therefore stay distinct from each other.
	 */
	private static final int CX_NOTIFICATION = 2;
	private static final int CX_ALARM = 3;
	private static final int CX_SHARE = 4;

	private static final int CX_TRACKINFO = 6;

	private static final int CX_DOWNLOAD = 11;
	private static final int CX_DOWNLOAD_OVERWRITE = 12;
	private static final int CX_CANCEL_DOWNLOAD = 13;

	private static final int CX_PLAY_TRACK = 14;
	private static final int CX_RESUME_TRACK = 15;
	private static final int CX_PAUSE_TRACK = 16;
	private static final int CX_STOP_TRACK = 17;
	private static final int CX_RESET_TRACK = 18;
	private static final int CX_DELETE_TRACK = 19;

	/**
	 * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle.
	 * DIALOG_GET_TRACK_INFO is the indeterminate progress dialog shown while metadata is fetched.
	 * DIALOG_TRACK_INFO is the result dialog that opens once the fetch finishes or fails.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Bundle keys. onSaveInstanceState writes them and onCreate reads them back, so a key renamed
	 * in one place and not the other silently loses that value across a configuration change.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	// Milliseconds per second
	private static final int MILLISECS_PER_SECOND = 1000;

	// Protected instance variables
	int appLabelRes = -1;
	/**
	 * Static, so every instance shares one checker. isParentReachable asks it whether the
	 * "material" parent can be reached.
	 */
	private static ParentChecker themeChecker = new ParentChecker();
	/**
	 * The track whose info is being fetched. CX_TRACKINFO sets it before showing the progress
	 * dialog, onPrepareDialog reads it to start the fetch, and showTrackInfo, the error paths and
	 * a cancel clear it. It is saved as a Parcelable, so a restored value tells onCreate that a
	 * fetch was in progress.
	 */
	AudioItem pendingTrackItem = null;
	/**
	 * The running info fetch task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and set to null whenever a result or error arrives.
	 */
	TrackInfoTask currentTask = null;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set in cacheConnection's connect callback and cleared in onStop and on disconnect. onStart
	 * only binds the cache service when this is false.
	 */
	private boolean cacheBound;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession cacheHandle;

	/**
	 * True when the track resource arrays make Playlist.isExpandable return true. In that case the
	 * playlist comes from the playlist manager service rather than being built in onCreate. It
	 * also decides whether onStop saves the playlist and whether onRestart reloads or re-expands
	 * it.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept. It is only set true for
	 * expandable playlists and survives rotation through the saved bundle.
	 */
	private boolean needRefresh;

	// Protected dynamic variables
	boolean showingTrackInfo = false;
	/**
	 * Records that a refresh spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu replays the request once the item is available, and the value is saved
	 * across rotation.
	 */
	private boolean progressActive;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;
	private Playlist playlist;
	private AudioCacheService cacheService;

	/**
	 * The content view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog
	 * fills it, and onSaveInstanceState reads its scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's scroll view. It is saved only while the dialog shows,
	 * restored by a post in onPrepareDialog, and reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared against a live item's uri by isNewHtml. A live item whose uri equals this value
	 * skips the metadata fetch and shows empty metadata instead. The field is volatile and is
	 * carried across rotation in the bundle.
	 */
	volatile String lastBadHtml;

	// Private constants
	private static final int CX_SET_RINGTONE_PERMISSIONS_REQUEST = 1;
	/**
	 * Permission request codes that double as action codes. requestSaveFile stores one in
	 * pendingPermissionAction and passes it as the requestCode of requestPermissions, so
	 * onRequestPermissionsResult maps it back to a ringtone type. 50 is used only as the request
	 * code of the system write-settings screen in onActivityResult.
	 */
	private static final int CX_SET_NOTIFICATION_PERMISSIONS_REQUEST = 2;
	private static final int CX_SET_ALARM_PERMISSIONS_REQUEST = 3;
	private static final int CX_MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	// Private variables
	private int pendingPermissionAction = -1;
	/**
	 * Together with pendingPermissionAction, this remembers which track and action wait on a
	 * permission result; -1 means nothing is pending. Both fields are reset after every outcome:
	 * grant, refusal, dialog cancel, or a settings screen that did not grant access.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private String statusText;
	private int toolbarColor;
	/**
	 * One toast is reused by showToast, so rapid toggles replace the shown text instead of
	 * queueing a new toast for each tap.
	 */
	private Toast messageToast = null;

	/**
	 * Tint colors for the controls. applyToolbarColors recomputes both from the toolbar theme or
	 * the given color. The shuffle and repeat icons use activeColor when off and normalColor when
	 * on, and the other controls always use normalColor.
	 */
	private int normalColor = 0xdfffffff;
	private int activeColor = 0xdfffffff;

	/**
	 * Flags that gate both building the context-menu entries and acting on them. Share also has
	 * its own toolbar action flag, checked in onCreateOptionsMenu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Phase of the blinking time label. Each BlinkTimer tick shows the label when this is true,
	 * hides it when false, then flips it.
	 */
	private boolean blinkOn = false;

	/**
	 * The refresh item from the last onCreateOptionsMenu, or null when refreshing is not offered.
	 * The spinner helpers expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	// Timing
	private final Handler handler = new Handler();

	// Service binding
	private boolean serviceBinding = false;
	/**
	 * serviceBinding marks that a bind was requested and serviceBound that the connection arrived.
	 * onStart binds only when both are false, which avoids a second bind while the first is still
	 * pending. onStop clears both.
	 */
	private boolean serviceBound = false;

	// Display rotation recorded at creation
	private int rotation = -1;

	// Whether the instance is being retained across a configuration change
    private boolean retainingInstance;
	/**
	 * When true, the next service connection or setupAdapter call starts track 0 and then clears
	 * it. onCreate resets it to false.
	 */
	private boolean refreshPending;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// The steps run in a fixed order: the controls stub is inflated and buttons are wired
		// before the list is set up, saved state is restored before the playlist is chosen, and
		// the playlist is set up before colors are applied. findViewById calls below rely on
		// setContentView having already run in the superclass.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio269537_activity_title);

		// Initialize the music controls
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// The music controls come from a ViewStub. If the stub is missing, for example after the
		// stub was already inflated, the controls are looked up directly further down.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// taking the stub's id.
			viewStub.setInflatedId(-1);
			final View musicControlsView = viewStub.inflate();
			if (musicControlsView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only when not already cached, then each gets this activity as its
		// click listener. A button missing from the layout is skipped rather than causing an
		// error.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(Audio269537.this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(Audio269537.this);
		}

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(Audio269537.this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(Audio269537.this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(Audio269537.this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(Audio269537.this);
		}

		// Initialize the list of audio tracks
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The rows do not change the RecyclerView's own size, which lets it skip a relayout when
		// the adapter content changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore saved values
		boolean wasShowingTrackInfo = false;
		// The app label resource is resolved once and later used for the share fallback text.
		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getLabelResource(this);
		}
		// Only a recreated activity has a bundle. A fresh start keeps the field defaults: no
		// dialog, no pending item, and no status text.
		if (savedInstanceState != null) {
			// Recall if we were showing the track info dialog
			Audio269537.this.showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

			// Restore the last dud HTML from 7digital
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

			// Restore any track whose data we were trying to obtain
			Audio269537.this.pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// A restored pending item means the info fetch was interrupted by recreation. This
			// counts as showing info, which forces the playlist load below to use a maximum age of
			// 0.
			if (Audio269537.this.pendingTrackItem != null) {
				wasShowingTrackInfo = true;
			}

			// Restore the track info
			Audio269537.this.trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			Audio269537.this.trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			Audio269537.this.trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			Audio269537.this.trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			Audio269537.this.trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			Audio269537.this.trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			// Restore the title
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			// Putting the saved status text back into the title view immediately avoids an empty
			// title until the service broadcasts the now-playing text again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restore playing status
            progressActive = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

		// Any pending refresh play request is dropped on each creation.
		refreshPending = false;

		// Determine whether we're expanding an expandable playlist
		if (!Audio269537_PlaylistManager.isLoadingOrExpanding(this)) {
			// Determine whether the playlist is expandable
			Audio269537.this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio269537_track_types,
					R.array.Audio269537_track_files);
			// When the manager service is idle, expandability is worked out from the resource
			// arrays right now. Expandable playlists are fetched asynchronously through the
			// manager, and plain ones are built synchronously here.
			if (Audio269537.this.playlistExpandable) {
				// Get a fully expanded playlist
                needRefresh = true;
                // The maximum age is 0 while track info is showing or being fetched, and otherwise
                // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms. The loaded playlist arrives
                // later through the PLAYLIST_LOADED broadcast.
                loadPlaylistWithMaxAge(Audio269537.this.showingTrackInfo || wasShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// Create a normal playlist
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio269537.this);
				builder.id = "Audio269537/playlist_752433_544913_269537";
				final Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
						R.array.Audio269537_track_files,
						R.array.Audio269537_track_titles,
						R.array.Audio269537_track_descriptions,
						R.array.Audio269537_track_types);
				// Modes come from shared preferences, so the restored shuffle and repeat choices
				// apply before the first row is drawn.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = getClass().getName();
				Audio269537.this.playlist = resourceBuilder.build();
				setupAdapter();
			}
		} else {
			// The manager is already loading or expanding, so the playlist will arrive by
			// broadcast. On a fresh start expandability is computed here so the refresh menu item
			// appears. After recreation the saved flags are kept instead.
			if (savedInstanceState == null) {
				// Determine if playlist will be expandable
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio269537_track_types,
						R.array.Audio269537_track_files);
            }

			// Only an expansion in progress shows the spinner. A plain load in progress shows
			// none.
			if (Audio269537_PlaylistManager.isExpanding(this)) {
				// Display progress that we're refreshing
				showRefreshSpinner();
			}
		}

		// Allow the media volume to be adjusted while on this activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Ads are placed into the content layout's container.
		AdHelper.attach(this, contentLayout);

		// Record the current display rotation
		final WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// The rotation is read once at creation and stays -1 when no default display is available.
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Set default colors
        applyToolbarColors(-1);
    }

	/**
	 * The first argument, when not -1, becomes the music-controls background color and is kept in
	 * toolbarColor. The second argument goes to applyToolbarColors, where -1 means that the tint
	 * is resolved from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int unused, int toolbarColor) {
		// A value of -1 leaves the controls background unchanged.
		if (unused != -1) {
			this.toolbarColor = unused;
			final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(toolbarColor);
	}

	/**
	 * Saves everything onCreate restores. The dialog's scroll offset is read from the live view
	 * only while the info dialog shows. Otherwise the key is omitted and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keep selected audio item
		if (Audio269537.this.pendingTrackItem != null) {
			// Only a non-null item is stored. getParcelable then returns null on restore, and
			// onCreate treats that as no fetch in progress.
			outState.putParcelable(KEY_GETTING_TRACK_INFO, Audio269537.this.pendingTrackItem);
		}

		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, Audio269537.this.showingTrackInfo);
		// The current scroll position is captured so the reopened dialog scrolls back to the same
		// place. For example, a dialog scrolled to y=240 gets trackInfoScrollY=240, which
		// onPrepareDialog posts back after the rotation.
		if (Audio269537.this.showingTrackInfo && Audio269537.this.trackInfoView != null) {
			final View scrollView = Audio269537.this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				Audio269537.this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, Audio269537.this.trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, Audio269537.this.trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, Audio269537.this.trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, Audio269537.this.trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, Audio269537.this.trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, Audio269537.this.trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, Audio269537.this.trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressActive);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The activity's single layout. Every findViewById call in this activity resolves against it.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Life cycle
	////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio269537_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The list position and playback state go to preferences on every pause, so setupAdapter can
	 * restore the scroll position on the next launch. The retain flag is cleared here and set
	 * again only if a configuration change retains the instance.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save values to preferences
		savePlaybackState();

		// Clear the retained-instance flag
		retainingInstance = false;
	}

	/**
	 * The platform calls this only during a configuration change, so the flag distinguishes a
	 * rotation from a real exit.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every bind and registration is guarded, so repeated onStart calls never double-register.
	 * onStop undoes each of them and resets the guards.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Get the user's preferred podcast mode
		Audio269537.this.playerType = PodcastPreferences.getPlayerType(this);

		// Start the audio service
		if (!Audio269537.this.serviceBound && !Audio269537.this.serviceBinding) {
			// The flag is set before bindService so a second onStart, or playTrack, does not bind
			// again before onServiceConnected arrives.
			Audio269537.this.serviceBinding = true;
			final Intent startIntent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
			bindService(startIntent, Audio269537.this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound independently. Its connection callback selects the cache file
		// and starts a cache sync task.
		if (!Audio269537.this.cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), Audio269537.this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up and register the audio service broadcast receiver
		if (audioReceiver == null) {
			// The five actions match the branches in AudioServiceReceiver.onReceive, and a new
			// service broadcast needs both an action here and a branch there.
			final IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		// Set up and register the ringtone broadcast receiver
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Set up and register the playlist broadcast receiver
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Set the seek bar
		updateSeekBar();
	}

	/**
	 * onRestart only follows onStop, which saved the expandable playlist. Depending on the
	 * manager's status, the playlist is re-expanded (EXPANDED) or reloaded with a one-day maximum
	 * age (SAVED). Any other status does nothing, as a broadcast is presumably already on its way.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (Audio269537.this.playlistExpandable) {
			AdHelper.resume();
			// AdHelper.resume runs only for expandable playlists.
			final PlaylistStatus status = Audio269537_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Expand the playlist again
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the playlist again
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless it is already being saved or expanded
		if (Audio269537.this.playlistExpandable && !Audio269537_PlaylistManager.isSavingOrExpanding(this)) {
			// Runs only for expandable playlists, and only when the manager is not already saving
			// or expanding, which would otherwise start a second write of the same file.
			savePlaylistFile();
		}

		// Stop updating the cache
		if (Audio269537.this.cacheSyncTask != null) {
			// Cancelling matters because the task reads activity fields from a background thread.
			// onPostExecute also skips the redraw once the task is cancelled.
			Audio269537.this.cacheSyncTask.cancel(true);
			Audio269537.this.cacheSyncTask = null;
		}

		// Unbind from service
		if (Audio269537.this.serviceBound) {
			// serviceBinding is cleared together with serviceBound so the next onStart binds
			// again.
			unbindService(serviceConnection);
			Audio269537.this.serviceBound = false;
			Audio269537.this.serviceBinding = false;
		}
		if (Audio269537.this.cacheBound) {
			unbindService(cacheConnection);
			Audio269537.this.cacheBound = false;
		}

		// Unregister audio receiver
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister ringtone receiver
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister playlist receiver
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clean up
		titleView = null;
		// Cached view references are dropped here. setTrackTitle, resetSeekBar and updateSeekBar
		// look the views up again, and with titleView null, updateSeekBar refreshes the title from
		// the service.
		seekBar = null;

		// Hide status indicator
		hideRefreshSpinner();
	}

    /**
     * The blink timer is stopped and any info fetch is cancelled so nothing posts to a destroyed
     * activity. The audio service reference is dropped last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the timer ends the periodic runnable that toggles currentTimeView.
        blinkHandler.stop();

        // Remove any background task
        if (Audio269537.this.currentTask != null) {
            Audio269537.this.currentTask.cancel(true);
            Audio269537.this.currentTask = null;
        }
        Audio269537.this.pendingTrackItem = null;

        // Clear flags
        audioService = null;
    }

	@Override
	protected void onUserLeaveHint() {
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Menu handling
	////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is pinned to the toolbar or removed, and the refresh item is kept or
		// removed depending on needRefresh. The kept refresh item is remembered for the spinner
		// helpers.
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Both setShowAsAction calls set the same flag. The inner block also sets the share icon.
		if (shareActionEnabled) {
			// Add the share button as an action that displays in the toolbar
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the share button so it doesn't appear in the overflow menu
			menu.removeItem(R.id.share);
		}

		// When a spinner was requested before this item existed, progressActive is still true and
		// showRefreshSpinner now expands the item and clears the flag.
		if (needRefresh) {
			// Record the refresh menu item
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Show refreshing indicator if we're expandable
			if (progressActive) {
				showRefreshSpinner();
			}
		} else {
			// Clear references
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Runs each time the menu opens. The checked radio items follow the stored preferences rather
	 * than the playlist object, so they match the icons set by applyPlaylistModes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Select one of the shuffle radio mode buttons
		final MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			final SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if (subMenu != null) {
				final ShuffleMode shuffleMode = loadShuffleMode();
				// SEQUENTIAL checks the "off" item, and every other shuffle mode checks the "on"
				// item.
				final int itemId = shuffleMode == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem shuffleItem = subMenu.findItem(itemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		// Select one of the repeat radio mode buttons
		final MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			final SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null) {
				final RepeatMode repeatMode = loadRepeatMode();
				int itemId;
				// An unknown repeat mode falls back to checking the "off" item.
				switch (repeatMode) {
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
				final MenuItem repeatItem = subMenu.findItem(itemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		// Let superclass perform normal behavior
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true when a case handled the item. Otherwise the superclass also receives the
	 * selection. The shuffle cases set handled to false even after applying the mode, so the
	 * superclass sees those selections too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		final Intent shareIntent;

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.stop:
			// Stop playing music
			if (Audio269537.this.audioService != null) {
				// A stop intent goes to the service class, carrying the service's own stop action.
				startService(new Intent(Audio269537.this.audioService.getStopAction(), null, this, Audio269537.this.audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, (String) null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, (String) null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			// Each repeat case applies the mode only when a playlist exists. Without one it
			// reports the item as unhandled.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, (String) null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, (String) null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, (String) null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		// The share text is built in order of preference. First comes the service's now-playing
		// text, unless it is empty or the "no track" string, followed by the item uri for a remote
		// item. Otherwise the playlist's current item is used, and if still empty, "listening to"
		// with the app name. For example, now-playing "Song" on a remote item with uri U gives
		// "listening to Song" followed by a space and U.
		case R.id.share:
			// Share the current track
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			String shareText = "";
			if (Audio269537.this.audioService != null && Audio269537.this.audioService.hasTrack()) {
				final String title = Audio269537.this.audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				final AudioItem audioItem = Audio269537.this.audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildTitleText(playlist.getCurrentItem());
			}
			// A last fallback, so the share sheet never receives an empty text.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
			}
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// The list position and player state are saved first, then the manager is asked to rebuild
		// the playlist. The new list arrives later through the PLAYLIST_EXPANDED broadcast.
		case R.id.refresh:
			// Expand the playlist
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The group id selects the command and the item id carries the track index set by
	 * onCreateItemContextMenu. An index of -1 belongs to a menu item not built there, so it goes
	 * straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final Intent shareIntent;
		AudioItem audioItem;

		final int id = item.getGroupId();
		final int index = item.getItemId();
		if (index != -1) {
			switch (id) {
			////////////////////////////////////////////////////////////////////////////////////////////////////////
			// Ringtone and share menu commands
			////////////////////////////////////////////////////////////////////////////////////////////////////

			case CX_RINGTONE:
				// Setting a sound needs the write-settings permission before storage access. When
				// writing is allowed, the flow moves on to the storage check; otherwise the user
				// is sent to the system settings screen, and onActivityResult resumes from there.
				if (Audio269537.this.ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestSaveFile(Audio269537.CX_SET_RINGTONE_PERMISSIONS_REQUEST, index);
					} else {
						requestWriteSettings(Audio269537.CX_SET_RINGTONE_PERMISSIONS_REQUEST, index);
					}
				}
				break;

			case CX_NOTIFICATION:
				if (Audio269537.this.notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSaveFile(Audio269537.CX_SET_NOTIFICATION_PERMISSIONS_REQUEST, index);
					} else {
						requestWriteSettings(Audio269537.CX_SET_NOTIFICATION_PERMISSIONS_REQUEST, index);
					}
				}
				break;

			case CX_ALARM:
				if (Audio269537.this.alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSaveFile(Audio269537.CX_SET_ALARM_PERMISSIONS_REQUEST, index);
					} else {
						requestWriteSettings(Audio269537.CX_SET_ALARM_PERMISSIONS_REQUEST, index);
					}
				}
				break;

			case CX_SHARE:
				if (Audio269537.this.shareMenuEnabled) {
					String shareText;
					// The playlist and the item are both checked, and each failure gets its own
					// toast.
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							shareText = buildTitleText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			////////////////////////////////////////////////////////////////////////////////////////////////////////
			// Misc commands
			////////////////////////////////////////////////////////////////////////////////////////////////////

			case CX_TRACKINFO:
				// Only records the item and opens the progress dialog. The fetch itself starts in
				// onPrepareDialog for DIALOG_GET_TRACK_INFO, so it also restarts when the dialog
				// is re-shown after recreation.
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLive();
						Audio269537.this.pendingTrackItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;

			////////////////////////////////////////////////////////////////////////////////////////////////////////
			// Playback commands
			////////////////////////////////////////////////////////////////////////////////////////////////////

			case CX_PLAY_TRACK:
				// Play the selected track
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case CX_RESUME_TRACK:
				// Play the selected track
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case CX_PAUSE_TRACK:
				// Pause the selected track if it's playing
				if (Audio269537.this.audioService != null && playlist != null && playlist.isSameAs(Audio269537.this.audioService.getPlaylist())) {
					// The pause, stop and reset commands apply only when the service plays this
					// activity's playlist and the index is valid. Otherwise the command is
					// ignored.
					if (playlist.isValidIndex(index)) {
						// The service's start index is reset and autoplay is disabled before the
						// pause intent is sent.
						Audio269537.this.audioService.startIndex = 0;
						Audio269537.this.audioService.setAutoPlay(false);
						startService(new Intent(Audio269537.this.audioService.getPauseAction(), null, this, Audio269537.this.audioService.getClass()));
					}
				}
				break;

			case CX_STOP_TRACK:
				// Stop the selected track if it's playing
				if (Audio269537.this.audioService != null && playlist != null && playlist.isSameAs(Audio269537.this.audioService.getPlaylist())) {
					if (playlist.isValidIndex(index)) {
						Audio269537.this.audioService.startIndex = 0;
						Audio269537.this.audioService.setAutoPlay(false);
						startService(new Intent(Audio269537.this.audioService.getStopAction(), null, this, Audio269537.this.audioService.getClass()));
					}
				}
				break;

			case CX_RESET_TRACK:
				// Reset the selected track if it's playing
				if (Audio269537.this.audioService != null && playlist != null) {
					// The reset has two independent effects. The player seeks to 0 when it is on
					// this playlist, and the cache's stored progress for the track's uri is set to
					// 0 whenever the cache service is bound. The list is redrawn if either
					// happened.
					boolean refresh = false;
					if (playlist.isSameAs(Audio269537.this.audioService.getPlaylist()) && playlist.isValidIndex(index)) {
						Audio269537.this.audioService.startIndex = 0;
						Audio269537.this.audioService.setAutoPlay(false);
						Audio269537.this.audioService.seekTo(0);
						refresh = true;
					}
					if (Audio269537.this.cacheService != null) {
						Audio269537.this.cacheService.setProgress(playlist.getUri(index), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			////////////////////////////////////////////////////////////////////////////////////////////////////////
			// Cache handling commands
			////////////////////////////////////////////////////////////////////////////////////////////////////

			case CX_DOWNLOAD:
				// Download the selected track if it can be downloaded
				if (playlist != null) {
					// Only downloadable, non-live items are fetched. A bound service is called
					// directly; otherwise an explicit intent starts AudioCacheService with the
					// uri. This case and CX_DOWNLOAD_OVERWRITE differ only in the last argument,
					// or the AUTOPLAY extra, true here and false there.
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						// Calling the bound service directly avoids starting the service a second
						// time by intent.
						if (Audio269537.this.cacheService != null) {
							Audio269537.this.cacheService.download(audioItem.uri, false, true);
						} else {
							final Intent serviceIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case CX_DOWNLOAD_OVERWRITE:
				// Download (overwrite) the selected track if it can be downloaded
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (Audio269537.this.cacheService != null) {
							// Request service download (overwrite)
							Audio269537.this.cacheService.download(audioItem.uri, false, false);
						} else {
							// Request service download (overwrite)
							final Intent serviceIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;

			case CX_CANCEL_DOWNLOAD:
				// Cancel the download of the selected track
				// Are we connected to service?
				if (playlist != null && Audio269537.this.cacheService != null) {
					// Cancelling needs a bound cache service and has no intent fallback, so the
					// command does nothing while the cache service is unbound.
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Cancel download in service
						Audio269537.this.cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case CX_DELETE_TRACK:
				// Delete downloaded file
				if (playlist != null) {
					// The cached file is deleted either through the bound service or by an
					// explicit DELETE intent carrying the uri.
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Delete cached file
						if (Audio269537.this.cacheService != null) {
							// Delete file in service
							Audio269537.this.cacheService.deleteCachedFile(audioItem.uri);
						} else {
							final Intent serviceIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
		} else {
			// Invoke the superclass
			return super.onContextItemSelected(item);
		}

		// Handle command
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog. DIALOG_TRACK_INFO
	 * keeps its inflated view in trackInfoView so onPrepareDialog can refill it each time it is
	 * shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final ProgressDialog progressDialog;
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
            // The view is inflated without a parent because the dialog owns it.
            Audio269537.this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(Audio269537.this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Clearing the flag on OK and on cancel stops onSaveInstanceState from
							// saving the dialog as showing, so a rotation after closing it does
							// not bring it back.
							Audio269537.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							Audio269537.this.showingTrackInfo = false;
						}
					})
					.create();
			break;

		case DIALOG_GET_TRACK_INFO:
			// The cancel listener stops the fetch and removes the dialog, so the next showDialog
			// builds a fresh one and its onPrepareDialog starts a new task.
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Without a running task, a cancel only closes the dialog, which is then
					// reused.
					if (Audio269537.this.currentTask != null) {
						Audio269537.this.currentTask.cancel(true);
						Audio269537.this.currentTask = null;
						Audio269537.this.pendingTrackItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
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
	 * Runs on every showDialog, including the automatic re-show after recreation. For the info
	 * dialog it copies the trackInfo fields into the views. For the progress dialog it starts the
	 * fetch that matches the pending item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Get properties
		super.onPrepareDialog(id, dialog);

		// Determine which dialog we're displaying
		if (id == DIALOG_TRACK_INFO) {
			// The dialog is filled only while it is flagged as showing and its view exists.
			if (Audio269537.this.showingTrackInfo && Audio269537.this.trackInfoView != null) {
				TextView titleText = null;
				TextView textView = null;
				View heading = null;
				View line = null;
				titleText = (TextView) Audio269537.this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the "no title" string instead.
					if (Audio269537.this.trackInfoTitle != null && Audio269537.this.trackInfoTitle.length() > 0) {
						titleText.setText(Audio269537.this.trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				heading = Audio269537.this.trackInfoView.findViewById(R.id.artist_heading);
				line = Audio269537.this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) Audio269537.this.trackInfoView.findViewById(R.id.artist_text);
				// Each optional section has a heading, a divider line and a text view. All three
				// are shown when the value is non-empty and all three are gone otherwise. For
				// example, populateTrackInfo sets the year to "", so the year heading, line and
				// text are all hidden.
				if (Audio269537.this.trackInfoArtist != null && Audio269537.this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(Audio269537.this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = Audio269537.this.trackInfoView.findViewById(R.id.album_heading);
				line = Audio269537.this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) Audio269537.this.trackInfoView.findViewById(R.id.album_text);
				if (Audio269537.this.trackInfoAlbum != null && Audio269537.this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(Audio269537.this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = Audio269537.this.trackInfoView.findViewById(R.id.year_heading);
				line = Audio269537.this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) Audio269537.this.trackInfoView.findViewById(R.id.year_text);
				if (Audio269537.this.trackInfoYear != null && Audio269537.this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(Audio269537.this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = Audio269537.this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = Audio269537.this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) Audio269537.this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (Audio269537.this.trackInfoShoutcast != null && Audio269537.this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(Audio269537.this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = Audio269537.this.trackInfoView.findViewById(R.id.description_heading);
				line = Audio269537.this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) Audio269537.this.trackInfoView.findViewById(R.id.description_text);
				if (Audio269537.this.trackInfoDescription != null && Audio269537.this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(Audio269537.this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the new text has been laid
                        // out. Scrolling at once would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) Audio269537.this.trackInfoView
                            .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio269537.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Without a pending item there is nothing to fetch, and the empty info dialog is shown
			// in place of the progress dialog.
			if (Audio269537.this.pendingTrackItem != null) {
				final AudioItem audioItem = Audio269537.this.pendingTrackItem;

				// Create a task to get the track info
				TrackInfoListener listener;
				// Live items use the network metadata task unless their uri matches lastBadHtml,
				// in which case the shared empty result is shown immediately. Non-live items use
				// an asset or file info task depending on where the track is stored.
				if (audioItem.type.isLive()) {
					if (isNewHtml(audioItem.uri)) {
						// Save the item
						Audio269537.this.pendingTrackItem = audioItem;

						// Create a listener to process the track info
						final MetadataFetchTask.ResultListener resultListener = new MetadataFetchTask.ResultListener() {
							@Override
							public void onResult(AudioResult metadata) {
								// Show track information
								showTrackInfo(audioItem, metadata);
							}

							@Override
							public void onError(String html, int code) {
								// Show "no info" message
								if (handler != null) {
									// The result dialog swap is posted to the handler, which was
									// created on the main thread with the activity, so the dialog
									// calls run there.
									handler.post(new Runnable() {
										@Override
										public void run() {
											// Show no track info available
											removeDialog(DIALOG_GET_TRACK_INFO);
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};

						// Create a task to get metadata for the audio item
						Audio269537.this.currentTask = new MetadataFetchTask(resultListener);
						// The task receives the stream uri as its single parameter.
						Audio269537.this.currentTask.execute(new String[]{audioItem.uri});
					} else {
						// Show empty metadata
						showTrackInfo(audioItem, AudioResult.empty());
					}
				} else {
					// Save the item
					Audio269537.this.pendingTrackItem = audioItem;

					// Create a listener to process the track info
					listener = new TrackInfoListener() {
						// A null result means the file could not be read, and it takes the same
						// path as an error.
						@Override
						public void onTrackInfo(AudioResult metadata) {
							// Show track information. The task gives null where the file can't be read,
							// which is this listener's error.
							if (metadata != null) {
								showTrackInfo(audioItem, metadata);
							} else {
								onError(audioItem);
							}
						}

						public void onError(AudioItem item) {
							// Show "no info" message
							Audio269537.this.currentTask = null;
							Audio269537.this.pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Show no track info available
										removeDialog(DIALOG_GET_TRACK_INFO);
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					// Asset paths are relative to the playlist folder when it is set. For example,
					// folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
					// opens "a.mp3".
					if (audioItem.isAsset()) {
						Audio269537.this.currentTask = new AssetInfoTask(listener);
						try {
							String path = audioItem.uri;
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								path = playlist.folder + "/" + path;
							}
							// openFd throws IOException when the asset cannot be opened. The catch
							// below then shows the empty info dialog rather than leaving the
							// progress dialog up.
							final AssetFileDescriptor afd = getAssets().openFd(path);
							Audio269537.this.currentTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// Not able to access data, so stop processing
                            e.printStackTrace();
							// The error path clears the task and the item, just as the listener's
							// onError does.
							Audio269537.this.currentTask = null;
							Audio269537.this.pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Show no track info available
										removeDialog(DIALOG_GET_TRACK_INFO);
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Create a task to get file metadata
						Audio269537.this.currentTask = new FileInfoTask(listener);
						Audio269537.this.currentTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// Show no track info available
				if (handler != null) {
					// This path also covers a progress dialog that is restored without a pending
					// item.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
							showDialog(DIALOG_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Called from the task callbacks, possibly off the main thread, and directly for empty live
	 * metadata. The references are cleared at once so a later cancel does nothing, and the dialog
	 * work is posted to the handler. There the progress dialog is removed, the fields are filled,
	 * the scroll is reset to the top, the showing flag is set, and the info dialog opens.
	 */
	void showTrackInfo(AudioItem item, AudioResult metadata) {
		// Clear references
		Audio269537.this.currentTask = null;
		// Clearing the pending item here also stops onSaveInstanceState from recording a fetch
		// that has already finished.
		Audio269537.this.pendingTrackItem = null;

		// Show track information
		if (handler != null) {
			final AudioItem audioItem = item;
            final AudioResult fMetadata = metadata;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					populateTrackInfo(audioItem, fMetadata);
					Audio269537.this.trackInfoScrollY = 0;
					Audio269537.this.showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Fills the trackInfo fields that onPrepareDialog displays. With real metadata the song title
	 * is appended to the item title after a blank line. For example, item "Radio" with song "Tune"
	 * gives "Radio", a blank line, then "Tune". An empty song title leaves the item title alone.
	 */
	private void populateTrackInfo(AudioItem audioItem, AudioResult metadata) {
		String nl = System.getProperty("line.separator");
		// AudioResult.empty() is compared by identity, so only that shared instance, or null,
		// takes the plain-title path.
		if (metadata == null || metadata == AudioResult.empty()) {
			Audio269537.this.trackInfoTitle = audioItem.title;
			Audio269537.this.trackInfoShoutcast = "";
		} else {
			if (metadata.getSongTitle().length() > 0) {
				Audio269537.this.trackInfoTitle = audioItem.title  + nl + nl + metadata.getSongTitle();
			} else {
				Audio269537.this.trackInfoTitle = audioItem.title;
			}
			// Status 0 reads as offline and any other value as online. The listener counts and
			// bitrate follow, each on its own line, through the formatted string resources.
			Audio269537.this.trackInfoShoutcast =
				(metadata.status != 0	? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
				getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
				getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
				getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
				getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		// Artist, album and year are always blank here, so those dialog sections are hidden. The
		// description comes from the playlist item.
		Audio269537.this.trackInfoArtist = "";
		Audio269537.this.trackInfoAlbum = "";
		Audio269537.this.trackInfoYear = "";
		Audio269537.this.trackInfoDescription = audioItem.description;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Button handling
	////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View v) {
		// Dispatches by view id. Play hands this playlist to the service. Prev and next either go
		// to the service, when it plays this playlist, or only move the local current index.
		// Shuffle and repeat cycle their stored modes.
		Intent serviceIntent;

		if (v != null) {
			int id = v.getId();
			// Play always hands this activity's playlist to the service first. The service
			// therefore switches to this list even if it was playing another one.
			if (id == R.id.play) {
				// Play the playlist
				if (this.audioService != null) {
					this.audioService.setPlaylist(playlist);
					this.audioService.startIndex = 0;
					serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// Starts at the list's current index, or 0 when there is no playlist.
					serviceIntent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause playing music
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				// Stop playing music
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Skip to the previous track
				if (isPlayingThisPlaylist()) {
					// Skip command will be handled by service
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else {
					// Update track index
					if (playlist != null) {
						// When the service is not on this playlist, only the highlighted index
						// moves and nothing starts playing. The adapter is redrawn to show the new
						// position.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Skip to the next track
				if (isPlayingThisPlaylist()) {
					// Skip command will be handled by service
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else {
					// Update track index
					if (playlist != null) {
						// The advance is marked MANUAL to record that the user asked for it.
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle status
				final ShuffleMode currentShuffleMode = loadShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode rather
				// than the playlist field.
				if (currentShuffleMode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Toggle repeat status
				RepeatMode repeatMode = loadRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch (repeatMode) {
				case OFF:
					// Change from OFF to repeat SINGLE TRACK
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					// Change from repeat SINGLE TRACK to repeat ALL TRACKS
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					// Change from repeat ALL TRACKS to repeat OFF
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Item click handling
	////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			// Play the selected track
			playTrack(position);

			// Log analytics event
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Every entry's item id is the track index, which onContextItemSelected reads back. Track
		// info is offered only when the item exists. Ringtone is offered only on devices with a
		// phone radio, while the notification, alarm and share entries depend only on their flags.
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CX_TRACKINFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(CX_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CX_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CX_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CX_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Activity result and permissions handling
	////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Called when the user returns from the system write-settings screen. The permission is
		// checked again because the result code does not report the change. If writing is now
		// allowed, the saved action moves on to the storage permission step; otherwise the pending
		// action is dropped.
		if (requestCode == CX_MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionAction != -1 && pendingTrackIndex != -1) {
					requestSaveFile(pendingPermissionAction, pendingTrackIndex);
				}
			} else {
				pendingPermissionAction = -1;
				pendingTrackIndex = -1;
			}
		}
		// Every result, including this one, is also passed to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		// The request code is the action code stored by requestSaveFile. Only the first grant
		// result is checked, since a single permission was requested.
		switch (requestCode) {
		case CX_SET_RINGTONE_PERMISSIONS_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case CX_SET_NOTIFICATION_PERMISSIONS_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case CX_SET_ALARM_PERMISSIONS_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending action and index are reset after any result, granted or not, including codes
		// handled by the superclass.
		pendingPermissionAction = -1;
		pendingTrackIndex = -1;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Service binding
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Gets the service through the binder's serviceRef, then reconciles playlists. An empty or
		// missing service playlist receives this one without autoplay. A matching one replaces the
		// local object, so the list and the player share one playlist state. A different one is
		// left playing untouched.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cast and assign service reference
			Audio269537.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// Set before updateSeekBar so that later checks see a bound service.
			Audio269537.this.serviceBound = true;

			// Start tracking audio service activity
			updateSeekBar();
			// A paused player shows a blinking time label, not a steady one.
			if (Audio269537.this.audioService.getPlaybackState() == PlaybackState.Paused) {
				startBlinking();
			}

			// Check the playlist used by the audio service
			if (playlist != null && Audio269537.this.audioService != null) {
                // The service's playlist is read once and used for both checks.
                Playlist audioPlaylist = Audio269537.this.audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					// The audio service has no playlist yet, so assign it the current playlist
					Audio269537.this.audioService.setPlaylist(playlist);
					Audio269537.this.audioService.startIndex = 0;
					Audio269537.this.audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(audioPlaylist)) {
					// The service already holds this playlist, so use its copy
					playlist = audioPlaylist;

					// Reset track index
					Audio269537.this.audioService.startIndex = 0;
					Audio269537.this.audioService.setAutoPlay(false);

					// Re-attach the playlist to the adapter
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				// A play requested during refresh starts track 0 once the service is available.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// The shuffle and repeat icons are refreshed on every connection.
			applyPlaylistModes();
		}

		// Only the bound flag is cleared here. audioService keeps its last reference until
		// onDestroy clears it.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clear references
			Audio269537.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Binds the cache service, selects this activity's cache file, then starts a sync task
		// with the activity attached. The order matters: the task reads cacheService and playlist
		// from the activity.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Audio269537.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio269537.this.cacheBound = true;
			// The cache file must be selected before the sync task queries items.
			Audio269537.this.cacheService.selectCache("Audio269537_cache.dat");
			Audio269537.this.cacheSyncTask = new CacheSyncTask();
			Audio269537.this.cacheSyncTask.activity = Audio269537.this;
			Audio269537.this.cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// A disconnect clears the bound flag so onStart binds again, and drops cacheHandle.
			Audio269537.this.cacheBound = false;
			Audio269537.this.cacheHandle = null;
		}
	};

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Blinking timer
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		// BlinkTimer runs this repeatedly between startBlinking and stopBlinking. Before the time
		// view has been found each tick does nothing.
		@Override
		public void run() {
			// Blink the current position indicator
			if (currentTimeView != null) {
				// Each tick flips the time label between visible and invisible. stopBlinking makes
				// it visible again.
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Progress tracking
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private Runnable progressUpdater = new Runnable() {
		// Runs once per second while the service is playing: it updates the seek bar and the time
		// label, then posts itself again on the seek bar. The loop ends as soon as the service is
		// not playing, or when the seek bar or service is gone. Playing again restarts it through
		// updateSeekBar.
		@Override
		public void run() {
			if (Audio269537.this.audioService != null) {
				// Periodically update progress display
				if (seekBar != null) {
					// A position of -1 means the player has none, and the label shows "0:00".
					int position = Audio269537.this.audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						// ProgressBar clamps values below 0, so -1 shows an empty bar.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The runnable is reposted only while playing, so a paused or stopped player
					// stops the polling.
					if (Audio269537.this.audioService.isPlaying()) {

						// Continue updating
						seekBar.postDelayed(progressUpdater, MILLISECS_PER_SECOND);
					}
				}
			}
		}
	};

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Broadcast receivers
	////////////////////////////////////////////////////////////////////////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Each broadcast is ignored unless the service plays this activity's playlist, so a track
		 * from another list never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The check runs before the action is read, so every action, including errors, is
			// filtered.
			if (isPlayingThisPlaylist()) {
				if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
					intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					PlaybackState state = PlaybackState.valueOf(stateName);
					RecyclerView.Adapter adapter;
					// Each state sets the buttons and blinking. Preparing also shows the
					// now-playing title and resets the bar, Playing restarts position polling,
					// Paused starts blinking, and Stopped resets the bar and clears the title.
					switch (state) {
					case Preparing:
						// Track is being prepared
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (Audio269537.this.seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						// Track is beginning playback
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						// Track is paused, so show it
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					case Stopped:
						// Player has been stopped
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped player clears the title, unless it already shows "no track".
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
					}
					// Every state change redraws the rows so the playing indicator follows the
					// service.
					adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
					// Track position has been changed
					if (seekBar != null) {
						// A seek position that is missing from the broadcast defaults to 0.
						int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Now playing text has been changed
					String text = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
					// Empty text becomes "no track". While the player is stopped, real text is
					// blanked, unless the title already shows "no track".
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
					// Track has been changed
					
				} else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
					// Player error has occurred
                    String message = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
					// Error messages replace the title. A null message leaves the title as it was.
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	};

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts, which
     * SetRingtoneService sends after setRingtone starts it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing is done for either result
			final String action = intent.getAction();
			if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	};

	/**
	 * Background pass that reconciles the cache records with the playlist and the player. It
	 * clears downloaded flags for missing or unwanted files, starts queued prefetches, stops stale
	 * PLAYING or STREAMING marks, and marks the current item as playing, streaming or paused. The
	 * activity field must be set before execute. The Boolean result tells onPostExecute whether to
	 * redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Boolean, Object> {
		/**
		 * Set by cacheConnection before execute. Every field the task reads comes through this
		 * reference.
		 */
		Audio269537 activity;

		@Override
		protected Object doInBackground(Object... params) {
			// Becomes true whenever a cache record is changed. onPostExecute redraws only in that
			// case.
			boolean changesMade = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// With caching disabled, every downloaded flag is cleared, whether or not the file
				// exists.
				boolean deleteUnused = CacheSettings.isCacheEnabled();
				boolean prefetch = CacheSettings.isAutoDownloadEnabled();

				boolean isPlaying;
				if (activity.audioService != null) {
					// Check playlist being played
					isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// The empty item stands in when another playlist is playing, so no item in
					// this list counts as current.
					AudioItem currentItem = AudioItem.empty();

					// Get current item
					if (isPlaying) {
						currentItem = activity.audioService.getCurrentItem();
					}

					// Walk the playlist
					final int count = activity.playlist.size();
					// The loop checks isCancelled on every item, so onStop's cancel ends the walk
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						// Get the item
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							// Get item fields
							final String uri = audioItem.uri;
							// Compared with matches, not object identity, since the service may
							// hold a different item object.
							boolean isCurrentItem = audioItem.matches(currentItem);

							// Clean up cache
							if (activity.cacheService.hasItem(uri)) {
								// A downloaded record stays downloaded only when caching is
								// enabled and the file is on disk. For example, with caching on
								// and the file deleted the flag is cleared, and with caching off
								// and the file present it is also cleared.
								final CacheItem cacheItem = activity.cacheService.getItem(uri);

								// Delete file if not needed
								if (cacheItem.downloaded) {
									// Check the file system to see if it is there
									if (!(deleteUnused && activity.isFileCached(uri))) {
										// Mark the item as not downloaded
										activity.cacheService.setDownloaded(uri, false);
										changesMade = true;
									}
								}

								// Get cache item state
								final CacheState state = cacheItem.state;
								
								// Check for track to pre-fetch
								if (prefetch && state == CacheState.QUEUED) {
									// Check if download is permitted
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										// We have a queued item, and pre-fetching is enabled, so download it
										activity.cacheService.download(audioItem.uri, false, false);
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									// Check if item being played is current item
									if (!isPlaying || !isCurrentItem) {
										// No longer playing, so show as item that is stopped
										activity.cacheService.setStatus(uri, CacheState.STOPPED);
										// An item still marked PLAYING or STREAMING that is no
										// longer the service's current item is marked STOPPED.
										changesMade = true;
									}
								}
							}

							// Set state, if needed
							if (isPlaying && isCurrentItem ) {
								// This item is playing
								if (activity.audioService.isPlaying()) {
									// Show proper playing indicator
									if (activity.audioService.isStreaming()) {
										// The service decides streaming versus playing. Each
										// status set counts as a change, so playback always
										// triggers a redraw.
										activity.cacheService.setStatus(uri, CacheState.STREAMING);
										changesMade = true;
									} else {
										activity.cacheService.setStatus(uri, CacheState.PLAYING);
										changesMade = true;
									}
								} else if (activity.audioService.isPaused()) {
									// Show paused item
									activity.cacheService.setStatus(uri, CacheState.PAUSED);
									// A paused current item is marked PAUSED. A stopped current
									// item keeps its state.
									changesMade = true;
								}
							}
						}
					}
				} else {
					// We can't correlate between the playlist and the audio service yet,
					// so just remove invalid downloads.

					// Walk the playlist
					final int count = activity.playlist.size();
					// Without a service, only the downloaded-flag cleanup runs, because the
					// current item is unknown.
					for (int i = 0; i < count && !isCancelled(); i++) {
						// Get the item
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							// Get item fields
							final String uri = audioItem.uri;

							// Clean up cache
							if (activity.cacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);

								// Delete file if not needed
								if (cacheItem.downloaded) {
									if (!(deleteUnused && activity.isFileCached(uri))) {
										// Mark the item as not downloaded
										activity.cacheService.setDownloaded(uri, false);
										changesMade = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist!= null && activity.cacheService == null) {
				}
			}

			// Indicate whether changes were made and the view should be refreshed
			return new Boolean(changesMade);
		}

		@Override
		protected void onPostExecute(Object result) {
			// The redraw is skipped after cancellation, so a task cancelled in onStop never
			// touches the list.
			Boolean changesMade = (Boolean) result;
			if (!isCancelled() && changesMade) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Handles the manager's replies. LOADED and EXPANDED install the new playlist, NOT_LOADED
	 * starts an expansion, SAVED does nothing, and ERROR hides the spinner when the expansion
	 * failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Whether the service should follow the new list is decided before the playlist field
			// is replaced, so the comparison is against the old list. A service with no playlist
			// also counts.
			if ("com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check the loaded playlist
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Get the playlist
				final RepeatMode repeatMode = loadRepeatMode();
				final ShuffleMode shuffleMode = loadShuffleMode();
				// The manager hands the result over through a static field rather than the intent.
				final Playlist loadedPlaylist = Audio269537_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Assign the playlist and options
					playlist = loadedPlaylist;
					// The stored modes override whatever modes the loaded file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before setupAdapter so the current index is already aligned with the
					// service's track when the rows are first drawn.
					applyPlaylist(playlist);
					setupAdapter();
					applyPlaylistModes();
					// The playlist is saved again so the file records the modes that were just
					// applied.
					savePlaylistFile();

					// Points the service at the new object when it had no playlist or held the
					// same one.
					if (isPlaying) {
						// Reset track index
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Display playing status
					updateSeekBar();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							// Set the initial status
							if (audioService.getPlaybackState() == PlaybackState.Paused) {
								startBlinking();
							}
						}
					}
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// We need to download the playlist
				expandPlaylist();
			} else if ("com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check the expanded playlist
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Get the playlist
				final RepeatMode repeatMode = loadRepeatMode();
				final ShuffleMode shuffleMode = loadShuffleMode();
				// Same steps as LOADED but without the save, because expandPlaylist asks the
				// manager to save after expanding.
				final Playlist expandedPlaylist = Audio269537_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					// Assign the playlist and options
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					setupAdapter();
					applyPlaylistModes();

					if (isPlaying) {
						// Reset track index
						Audio269537.this.audioService.setPlaylist(playlist);
						Audio269537.this.audioService.startIndex = 0;
					}
				}

				// Hide status indicator
				hideRefreshSpinner();
			} else if ("com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing happens
			} else if ("com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING hides the spinner. Other statuses, or a missing status,
				// leave it as it is.
				final String statusName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
				PlaylistStatus status;
				if (statusName != null) {
					status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}
	};

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Helpers
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private void expandPlaylist() {
		// Builds an empty playlist holding only the id, source, modes and class name, and hands it
		// to the manager before starting it. The intent carries the resource ids the manager fills
		// it from, the file name, and a request to save afterwards. The spinner shows until
		// PLAYLIST_EXPANDED or an expansion error arrives.
		final Intent serviceIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269537_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio269537/playlist_752433_544913_269537";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        // The manager reads this static current playlist when handling the EXPAND action, so it is
        // set before startService.
        Audio269537_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269537_track_files);
		serviceIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269537_track_titles);
		serviceIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269537_track_descriptions);
		serviceIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269537_track_types);
		serviceIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269537_playlist.json");
		serviceIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		showRefreshSpinner();
	}

	/**
	 * Asks the manager to load the saved playlist file, using maxAge as the maximum age in
	 * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * triggers an expansion.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		final Intent serviceIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.action.LOAD", null, Audio269537.this,
				Audio269537_PlaylistManager.class);
		serviceIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269537_playlist.json");
        serviceIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * The current playlist is handed over before the SAVE action is started, and the manager
	 * writes it to the same file that loadPlaylistWithMaxAge reads.
	 */
	private void savePlaylistFile() {
		final Intent serviceIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269537.PlaylistManager.action.SAVE", null, this,
				Audio269537_PlaylistManager.class);
		serviceIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269537_playlist.json");
		Audio269537_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Returns true when no TelephonyManager exists, and otherwise whether the phone type is
	 * anything but NONE. Wi-Fi-only tablets usually report NONE, which hides the ringtone entry.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType()  != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so no runtime check
        // is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, keeping one
     * adapter for the list's lifetime. It restores the scroll row saved by savePlaybackState, then
     * starts track 0 if a refresh play is pending and the player is stopped, or paused on another
     * list.
     */
    private void setupAdapter() {
		if (recyclerView != null) {
			final ItemClickListener clickListener = this;
            final ItemContextMenuListener contextMenuListener = this;

            // Set up adapter
			if (recyclerView.getAdapter() == null) {
				// Construct the data source
				PlaylistAdapter adapter = new PlaylistAdapter(this,
						clickListener,
						contextMenuListener,
						playlist,
						R.layout.audio_list_row_audio269537);
				// The adapter gets this activity as both click and context-menu listener, and a
				// row layout specific to this activity.
				recyclerView.setAdapter(adapter);
			} else {
				// Re-attach the playlist to the adapter
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
			}

			// Restore scroll position
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// The "listIndex" key in the activity's private preferences is the one written by
				// savePlaybackState. With nothing saved, the list starts at row 0.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// If we're refreshing, start playing the playlist
			if (refreshPending && playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				// A player paused on this same list is not restarted, so the user's paused track
				// survives the refresh.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Writes the first fully visible row, and, when a playlist exists, its playback state name and
	 * current index, to the activity's private preferences. commit writes synchronously, so the
	 * values are stored before onPause returns.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 is RecyclerView.NO_POSITION, returned when no row is fully visible, for example
			// on an empty list. It is stored as 0.
			if (listIndex == -1) {
				listIndex = 0;
			}

			// Get the preferences
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					// Indicate position within list
					prefsEditor.putInt("listIndex", listIndex);

					// Indicate music player state
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is connected, a playlist exists, and the service's playlist is
	 * the same as this one.
	 */
	private boolean isPlayingThisPlaylist() {
        boolean isPlaying = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		return isPlaying;
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when playing and the service is on this playlist, and play shows in
		// every other case. Exactly one of the two buttons is visible whenever both exist.
		boolean show = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
 
	/**
	 * SEQUENTIAL and any unknown mode reset the drawable and tint it activeColor. SHUFFLE only
	 * retints to normalColor and keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    	final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				// Show the shuffle button as off
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				// Show the shuffle button as on
				button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

    private void updateRepeatIcon(RepeatMode repeatMode) {
    	final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			// Update the "repeat" button to indicate the current repeat mode
			switch (repeatMode) {
			case OFF:
				// Show the "repeat" button as disabled
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				// Show the "repeat SINGLE TRACK" button as enabled
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;

			// The second setColorFilter replaces the first one, so the repeat-all icon ends up
			// tinted normalColor with SRC_IN.
			case ALL_TRACKS:
				// Show the "repeat ALL TRACKS" button as enabled
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
    }

	/**
	 * Applies the mode to the shown playlist, and shuffles it when switching to SHUFFLE. The
	 * service's playlist gets the same mode but is shuffled only when it is not the same as the
	 * shown one, which avoids a second shuffle of a shared list. The mode is then stored under
	 * PLAYLIST_MODE, and a toast shows when a message is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Change playlist being shown
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Change playlist being played
        Playlist audioPlaylist = this.audioService != null ? this.audioService
            .getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioPlaylist.isSameAs(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}

		// Indicate change in icon
		updateShuffleIcon(shuffleMode);

		// Save shuffle mode
		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// loadShuffleMode reads this key back, and it also drives the checked menu item
				// and the icon.
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		// Display a toast telling the user about the choice
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	 /**
	  * Pushes the repeat mode to the service and the shown playlist, updates the icon, stores the
	  * mode name under REPEAT_MODE, and shows the optional toast.
	  */
	 private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Change the repeat mode used by the audio service
    	 if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Change repeat mode being showing
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Indicate change in icon
		updateRepeatIcon(repeatMode);

		// Save repeat mode
		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		// Display a toast telling the user about the choice
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		// Get the preferences
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// Parses the stored name. A first run has none, so the default name OFF is parsed and
			// the result is OFF.
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
		// The playlist, then the service, then OFF are consulted only when no preferences object
		// was obtained.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		// Get the preferences
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity",	MODE_PRIVATE);
		if (prefs != null) {
			// Parses the name stored by setPlaylistMode, defaulting to SEQUENTIAL when none is
			// stored.
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping its current track.
	 * The service's current item is located in the new list, first by item and then by uri. A
	 * service playing a different playlist is left untouched. For example, if the service plays
	 * the item at index 3 of the old list and it now sits at index 5, the new list's current index
	 * becomes 5.
	 */
	private void applyPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				// Adjust for changes in playlist
				Playlist.prepare();
				// When the service already holds this very object, the index search is skipped and
				// only the playback state is copied.
				if (!audioPlaylist.isSameInstance(this.playlist)) {
					if (audioPlaylist.isSameAs(playlist)) {
						int index = audioPlaylist.getCurrentIndex();
						// The service's own index is kept when it still points at its current
						// item. Otherwise the item is searched for, and no current item gives -1.
						if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								index = playlist.indexOf(currentItem);
								if (index == -1) {
									index = playlist.indexOfUri(currentItem.uri);
								}
							} else {
								index = -1;
							}
						}
						// An index that is not found (-1) leaves the new list's current index
						// unchanged.
						if (playlist.isValidIndex(index)) {
							playlist.setCurrentIndex(index);
						}
					} else {
						// Ignore the updated playlist
						return;
					}
				}
				// Copies the player's state so the rows show the right indicator before the next
				// broadcast.
				playlist.playbackState = audioService.getPlaybackState();
			}
			// This also runs when the service had no playlist at all.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	private void applyPlaylistModes() {
		// Update button
		updateShuffleIcon(loadShuffleMode());

		// Update button
		updateRepeatIcon(loadRepeatMode());
	}

	private void stopBlinking() {
		if (blinkHandler != null) {
			if (currentTimeView != null) {
				// Blinking stops only once the time view has been found. The view is made visible
				// so the time is not left hidden.
				blinkHandler.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Starts the timer that toggles the time label. stopBlinking ends it and makes the label
	 * visible.
	 */
	private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}

	/**
	 * statusText mirrors the shown title so it can be saved for rotation, and so the receiver can
	 * compare against the "no track" string.
	 */
	private void setTrackTitle(String title) {
		// Retain the status text
		statusText = title;

		// Display the title
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared checker with the "material" name.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	/**
	 * The view is looked up lazily and cached. A missing view makes this a no-op.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the failure toasts. Any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The seek bar is looked up lazily, set to 0 and the label to "0:00". onStop nulls the cached
	 * bar, so the next call finds it again.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			seekBar.setProgress(0);
		}

        setCurrentTime("0:00");
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and then reused for every message.
			if (messageToast == null) {
				messageToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (messageToast != null) {
				messageToast.setText(message);
				messageToast.show();
			}
		}
	}

	/**
	 * Makes index the list's current track, then looks the item up through the adapter. With no
	 * adapter or no item, nothing is sent to the service. Otherwise the service gets this playlist
	 * and a play intent carrying the index, and the service decides whether to start.
	 */
	private void playTrack(int index) {
		AudioItem audioItem = null;

		if (playlist != null) {
			// Make the selected track the current track
			playlist.setCurrentIndex(index);
		}

		// Get the selected item from the adapter
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		if (audioItem != null) {
            if (Audio269537.this.audioService != null) {
				// Update the playlist
				audioService.setPlaylist(playlist);

				// Update the track index in the audio service
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				// Start or continue service, allow the service to decide whether to
				// start playing
				final Intent playIntent = new Intent(this.audioService.getPlayAction(),	null, this, this.audioService.getClass());
				playIntent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", index);
				startService(playIntent);

				// Clear the cached title view
				titleView = null;

                // When the service is not bound, the same play intent also binds it, and
                // onServiceConnected then refreshes the bar. When it is bound, the bar is
                // refreshed now, and because titleView was just dropped, updateSeekBar also resets
                // the title.
                if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Service is active, so refresh the seek bar
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * With the refresh item present, its action view expands to show progress and the pending flag
	 * clears. Without it, progressActive records the request for onCreateOptionsMenu to replay.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			// Hide refresh item and replace with indicator
			 android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	/**
	 * Collapses the action view when present and always clears the pending request, so a later
	 * menu creation does not show a spinner.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			// Show refresh item and remove indicator
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	private void updateSeekBar() {
		// The bar is looked up on every call because onStop drops the cached one.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					// The bar's maximum is the track duration, and positions from the progress
					// loop and seek broadcasts share the same unit.
					this.seekBar.setMax(this.audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// Polling starts only while playing. The paused and stopped states are
					// refreshed by the service's broadcasts instead.
					if (this.audioService.isPlaying()) {
						// Poll the player position periodically
						seekBar.postDelayed(progressUpdater, MILLISECS_PER_SECOND);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the player. Programmatic setProgress calls from the
						// updater pass fromUser false and do nothing here.
						if (fromUser && Audio269537.this.audioService != null) {
							if (isPlayingThisPlaylist()) {
								Audio269537.this.audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Adjust visible play/pause buttons
				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

    /**
     * Stores the action and index, then checks storage permission. If it is already granted, the
     * sound is set at once and the pending values are cleared. Otherwise a rationale dialog may
     * come first, and the permission request uses the action as its request code, so
     * onRequestPermissionsResult can tell ringtone, notification and alarm apart.
     */
    private void requestSaveFile(int action, int trackIndex) {
        pendingPermissionAction = action;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only after an earlier refusal. Its "yes" button
            // requests the permission using the stored pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio269537.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionAction);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionAction = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionAction = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // A code that is none of the three actions sets nothing, but the pending values are
            // still cleared.
            switch (action) {
            case CX_SET_RINGTONE_PERMISSIONS_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CX_SET_NOTIFICATION_PERMISSIONS_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CX_SET_ALARM_PERMISSIONS_REQUEST:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionAction = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Request permission to change system settings.
     */
    private void requestWriteSettings(int action, int trackIndex) {
        // Stores the action and index, then asks before opening the system "Modify system
        // settings" page for this package. The return from that page arrives in onActivityResult
        // with request code 50. A "no" or a cancel drops the pending values.
        pendingPermissionAction = action;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Navigate user to the "Modify system settings" screen
                            final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings action requires the package to be given as a "package:"
                            // URI.
                            intent.setData(Uri.parse("package:" + "com.velvavo.lgusndapplroffln"));
                            startActivityForResult(intent, Audio269537.CX_MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionAction = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionAction = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Builds "listening to" text from an item: the title, then album, artist and year in
     * parentheses, whichever are present, then the uri for a remote item. For example, title T
     * with artist R and year Y gives "T (R, Y)". An empty title falls back to the bare uri, or to
     * an empty string, without those extras.
     */
    private String buildTitleText(AudioItem audioItem) {
		String title;

		// Create shareable title
		if (audioItem != null) {
			title = audioItem.title;
			if (title == null || title.length() == 0) {
				String uri = audioItem.uri;
				if (uri == null || uri.length() == 0) {
					title = "";
				} else {
					title = audioItem.uri;
				}
			} else {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty, and the separators go only between the present parts.
                if (hasAlbum || hasArtist || hasYear) {
					final StringBuilder builder = new StringBuilder(title + " (");
					if (hasAlbum) {
						builder.append(album);
						if (hasArtist) {
							builder.append(", " + artist);
						}
						if (hasYear) {
							builder.append(", " + year);
						}
					} else if (hasArtist) {
						builder.append(artist);
						if (hasYear) {
							builder.append(", " + year);
						}
					} else if (hasYear) {
						builder.append(year);
					}
					builder.append(')');
					title = builder.toString();
				}
                // The uri is appended after the title for a remote item only.
                if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			}
		} else {
			title = "";
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * -1 resolves normalColor from the toolbar theme's primary text color. Any other value is used
	 * directly. activeColor is derived as the theme's secondary text color based on normalColor.
	 * Play, pause, prev, next and the labels get normalColor, while shuffle and repeat start with
	 * activeColor.
	 */
	private void applyToolbarColors(int defaultColor) {
		if (defaultColor == -1) {
			// Resolve the toolbar's tint color
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// When the toolbar theme attribute resolves to 0, normalColor keeps its previous
			// value.
			if (theme != 0) {
				Context context = ThemeUtils.getThemedContext(this, theme);
				normalColor = ThemeUtils.getPrimaryTextColor(context);
			}
		} else {
			normalColor = defaultColor;
		}
		// Without a toolbar theme the two colors are equal, so on and off icons look the same.
		activeColor = normalColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			Context context = ThemeUtils.getThemedContext(this, theme);
			activeColor = ThemeUtils.getSecondaryTextColor(context, normalColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
	}

	/**
	 * The same listener serves yes and no, and tells them apart by the button's which value. The
	 * cancel listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.yes, listener)
		.setNegativeButton(android.R.string.no, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty, and a file exists at the
	 * path the cache service reports for it.
	 */
	private boolean isFileCached(String fromUri) {
		// Is the file actually cached?
		boolean result = false;
		if (Audio269537.this.cacheService != null && fromUri != null && fromUri.length() > 0) {
			// Check if the cache item is downloaded
			String filePath = cacheService.getPath(fromUri);
			File file = new File(filePath);
			if (file.exists()) {
				// The file is cached
				result = true;
			}
		}
		return result;
	}

	/**
	 * A null uri is never new. Any other uri is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String uri) {
		return  uri != null && !uri.equals(lastBadHtml);
	}

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    /**
     * Checks in order that external storage is mounted, the index is valid, and the track is not a
     * live stream, and that a ringtone is only set where a phone radio exists. It then starts
     * SetRingtoneService with the item, the playlist folder and the ringtone type, and that
     * service's result comes back to SetRingtoneReceiver.
     */
    private void setRingtone(int index, final int type) {
		// Check external storage
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Fetch selected track
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					// Don't set ringtone for a live stream
					if (audioItem.type.isLive()) {
						// A live stream has no file to copy, so the toast names the requested
						// sound type.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						// Notify user that ringtone can't be set
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Set ringtone
						Intent intent = new Intent(Audio269537.this, SetRingtoneService.class);
						// The folder is passed so the service can resolve the item's relative
						// path, as the asset lookup in onPrepareDialog does.
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					// Error - couldn't get selected item
					Toast.makeText(Audio269537.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				// Error - couldn't get playlist
				Toast.makeText(Audio269537.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Notify user that external storage is not available for storage
			Toast.makeText(Audio269537.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
}
