/*
 * Runs one audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next,
 * shuffle, repeat and seek controls. Playback runs in a bound AudioService and downloads in a
 * bound AudioCacheService, both bound in onStart and unbound in onStop. The playlist is built
 * directly from resource arrays, or is loaded or expanded by Audio269569_PlaylistManager, which
 * reports back through broadcasts to PlaylistManagerReceiver; each result is pushed to the service
 * by syncServicePlaylist. Shuffle and repeat modes persist in a named SharedPreferences file.
 * Setting a track as a ringtone passes through a write-settings screen and a storage-permission
 * request, carried by pendingRequestCode and pendingRequestValue.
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

/**
 * The activity is its own click listener for the control buttons and serves as both the item-click
 * and item-context-menu listener of PlaylistAdapter, which is why setupTrackList passes this three
 * times to the adapter constructor.
 */
public class Audio269569 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * getActivityTypeForAnalytics returns this as it stands, and getAnalyticsEventName lowercases
	 * it and appends "_event", giving "audio_event".
	 */
	private static final String ANALYTICS_APP_NAME = "Audio";
	/**
	 * These three keys live in the activity's own getPreferences file, written together by
	 * savePlaylistPosition; setupTrackList reads PREF_LIST_INDEX back to restore the list's scroll
	 * position.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Name of the shared preferences file that holds the "PLAYLIST_MODE" and "REPEAT_MODE"
	 * strings; it is separate from the getPreferences file used for list position.
	 */
	private static final String PREFS_NAME_AUDIO_ACTIVITY = "com.velvavo.lgusndapplroffln.AudioActivity";
	/**
	 * Passed to the playlist manager in the LOAD, SAVE and EXPAND intents, so all three operations
	 * work on the same stored playlist file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio269569_playlist.json";
	/**
	 * Handed to AudioCacheService.selectCache as soon as the cache service connects, before the
	 * playlist and cache are reconciled.
	 */
	private static final String CACHE_FILENAME = "Audio269569_cache.dat";

	/**
	 * DIALOG_GET_TRACK_INFO is an indeterminate progress dialog whose onPrepareDialog starts the
	 * metadata fetch; when the fetch finishes, the progress dialog is removed and
	 * DIALOG_TRACK_INFO shows the collected fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Context-menu group ids: each menu item carries its action in the group id and the track
	 * position in the item id, and onContextItemSelected switches on the group to choose the
	 * action.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_OFFLINE_LISTEN = 11;
	private static final int GROUP_CACHE_TO_DEVICE = 12;
	private static final int GROUP_REMOVE_FROM_PHONE = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_FROM_BEGINNING = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_PROGRESS = 18;
	private static final int GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * The first three codes go to the storage-permission request and also say which
	 * RingtoneManager type to set; 50 is the activity request code for the system write-settings
	 * screen, kept apart from them so onActivityResult can tell it apart.
	 */
	private static final int REQUEST_PERMISSION_RINGTONE_ALL = 1;
	private static final int REQUEST_PERMISSION_RINGTONE_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_RINGTONE_ALARM = 3;
	private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

	private static boolean initialized = true;
	int appLabelRes = -1;
	/**
	 * Shared by every instance because it is static; isParentReachable asks it whether the
	 * "material" parent can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Holds the chosen sound action and track index while permission dialogs, the settings screen
	 * and permission results are pending; -1 in either field means there is nothing to resume, and
	 * every path that ends the flow resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;
	/**
	 * The playlist shown in the list; it may be replaced by the service's own instance when the
	 * two are isSameAs, or by the manager's current playlist when a load or expand broadcast
	 * arrives.
	 */
	private Playlist playlist;
	/**
	 * True when the track resources describe a playlist that must be expanded by the manager
	 * rather than built in place; kept across recreation under "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	private CacheSession cacheSession;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Created each time the cache service connects and cancelled in onStop, so a reconciliation
	 * does not keep running after the screen stops.
	 */
	private CachePlaylistTask cachePlaylistTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	/**
	 * Asks for track 0 to start once both a playlist and the service exist; onCreate clears it,
	 * and the service connection and setupTrackList consume it and reset it.
	 */
	private boolean pendingAutoPlay;

	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its fields, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	View trackInfoView;
	/**
	 * Scroll offset of the track info text, saved on recreation and re-applied by a posted
	 * scrollTo once the dialog is prepared again; each fresh info display resets it to 0.
	 */
	int trackInfoScrollY;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors start as this ARGB value and are replaced by applyThemeColors as soon as
	 * onCreate runs.
	 */
	private int accentColor = 0xdfffffff;
	private int defaultIconColor = 0xdfffffff;
	/**
	 * Set only when onToolbarSwatchReady receives a background color other than -1.
	 */
	private int controlsBackgroundColor;

	/**
	 * Together these stop onStart from binding twice: bindingPending is set before bindService and
	 * serviceBound once the connection arrives, and onStop clears both only when it actually
	 * unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	/**
	 * Text for the track info dialog, filled by setTrackInfo, TrackInfoCallback or
	 * ShowTrackInfoTask, read in onPrepareDialog, and saved across recreation so a reopened dialog
	 * shows the same values.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose information is being fetched; a non-null value restored from the bundle marks
	 * the activity as coming back while details were pending.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	private MenuItem refreshMenuItem;
	private boolean showRefreshProgress;
	private boolean needRefreshAction;
	/**
	 * Written by AudioLoadCallback.onError and read by hasNewHtml; a live item whose uri equals
	 * this value skips the metadata fetch and shows empty metadata instead.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	/**
	 * These flags decide which context-menu entries and whether the share toolbar action appear,
	 * and the matching handlers check them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility that the next blink tick applies to the current time text; it is flipped on each
	 * tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * The last text passed to setTrackTitle; it is saved across recreation and compared with the
	 * no_track string to decide whether a stopped player clears the title.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView currentTrackTitleText;

	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted to it
	 * from task callbacks touch views on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Display rotation at creation time
	private int rotation = -1;

	/**
	 * Receives the AudioService instance and reconciles its playlist with this activity's playlist
	 * on every connection.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through its serviceRef field; the cast assumes
			// AudioService returned a ServiceBinder.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A service found already paused starts the time-text blinking at once, matching what
			// the Paused broadcast would do.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

			// If the service has no tracks it takes this playlist without autoplay; if its
			// playlist is the same list, the activity adopts the service's instance so both share
			// one current index and state, and the adapter is repointed at it; a different
			// playlist in the service is left playing.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Autoplay waits for the binding because playTrackAt only sends a play intent when
				// audioService is set.
				if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			// Indicators are refreshed from the saved preferences, not from the service, so the
			// buttons reflect the user's last choice.
			updateShuffleIndicator(getSavedPlaylistMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service, selects this screen's cache file and then starts a
	 * CachePlaylistTask against it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectCache(CACHE_FILENAME);
			// The cache entries are reconciled with the playlist once the cache is selected.
			cachePlaylistTask = new CachePlaylistTask();
			cachePlaylistTask.activity = Audio269569.this;
			cachePlaylistTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag and session are cleared; the cacheService reference itself is
			// kept.
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	// Toggles the current time text while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Shows the service position on the seek bar and reschedules itself one second later only
	 * while the service reports playing, so pausing or stopping ends the loop; a position of -1
	 * shows "0:00".
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Update the seek bar every second
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text from title, artist, album and year. Example: title "Song", artist "A",
	 * no album, year "2000" gives "Song (A, 2000)"; if the item shows its URL, a space and the uri
	 * follow. Without a title the uri alone is used, and a null item formats an empty string into
	 * listening_to.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				text = audioItem.title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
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
				if (audioItem.showsUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				text = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio269569_activity_title);

		// The controls come from a ViewStub; setInflatedId(View.NO_ID) lets the inflated root keep
		// the id from its own layout, which onToolbarSwatchReady later looks up as
		// R.id.music_controls.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
		// other buttons only need their listener.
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
		ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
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

		// The layout is expected to contain the recycler; the methods that follow dereference it
		// without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Stays true only when the manager is idle and the playlist is not expandable; in both
		// other cases the list arrives later through the manager broadcast.
		boolean needPlayList = true;

		// -1 marks an app label that is not yet resolved.
		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getLabelResource(this);
		}

		// Get saved values from bundle
		boolean backFromDetails = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState exactly, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				backFromDetails = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoPlay = false;
		// While the manager is still loading or expanding, no new request is made and the result
		// is awaited; playlistExpandable is recomputed only on a fresh start, because a restored
		// bundle already holds it, and an expansion in progress shows the refresh spinner.
		if (Audio269569_PlaylistManager.isLoadingOrExpanding(this)) {
			needPlayList = false;
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio269569_track_types, R.array.Audio269569_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio269569_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio269569_track_types, R.array.Audio269569_track_files);
			if (playlistExpandable) {
				needPlayList = false;
				needRefreshAction = true;
				// Saved playlists older than a day are handled by the manager using this age; when
				// the track info dialog was open or a fetch was pending, zero is passed instead.
				long maxAgeMillis = 1000L * 60 * 60 * 24; // 1 day
				if (showingTrackInfo || backFromDetails) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			}
		}

		if (needPlayList) {
			// Builds the playlist in place from the track resource arrays, using the saved shuffle
			// and repeat modes and this class name; the id string must match the one in
			// expandPlaylist.
			Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
			playlistExpander.id = "Audio269569/playlist_752433_544913_269569";
			playlistExpander = playlistExpander.addTracks(
											this,
											R.array.Audio269569_track_files,
											R.array.Audio269569_track_titles,
											R.array.Audio269569_track_descriptions,
											R.array.Audio269569_track_types
										);
			playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
			playlistExpander.shuffleMode = getSavedPlaylistMode();
			playlistExpander.repeatMode = getSavedRepeatMode();
			playlistExpander.className = getClass().getName();
			playlist = playlistExpander.build();
			setupTrackList();
		}

		// Retain master volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Attaches ads into the contentAdLayout container of this layout.
		AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 takes the control colors from the toolbar theme; onToolbarSwatchReady may apply them
		// again later with a concrete color.
		applyThemeColors(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		progressBlinker.stop();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			// The player type extra is 0 in this intent and in the play intent sent from onClick.
			Intent audioServiceIntent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the seek bar with whatever service reference exists; a fresh binding refreshes
		// it again in onServiceConnected.
		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio269569_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60 * 60 * 24); // 1 day
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio269569_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cachePlaylistTask != null) {
			cachePlaylistTask.cancel(true);
			cachePlaylistTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingPending = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing cached views forces the next access to look them up again, and a null title
		// view also lets updateSeekBar reload the now-playing text after a restart.
		currentTrackTitleText = null;
		seekBar = null;

		// Collapses the refresh spinner; if expansion is still running, onCreate shows it again on
		// recreation.
		hideRefreshAction();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// Colors the music controls; -1 takes the primary color of the toolbar theme.
	private void applyThemeColors(int themeColor) {
		// Accent comes from themeColor or, for -1, from the toolbar theme's primary text color;
		// defaultIconColor is the secondary text color derived from it and is used only for the
		// shuffle and repeat icons in their off state.
		int controlsLineColor = accentColor;
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				controlsLineColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
			}
		} else {
			controlsLineColor = themeColor;
		}
		accentColor = controlsLineColor;
		defaultIconColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
			defaultIconColor = ThemeUtils.getSecondaryTextColor(toolbarContext, accentColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView track = (TextView)findViewById(R.id.track_title);
		if (track != null) {
			track.setTextColor(accentColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView previous = (ImageView)findViewById(R.id.prev);
		if (previous != null) {
			previous.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	// Called when the toolbar color is set
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int themeColor) {
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(themeColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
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
			// Saves the list position before asking the manager to rebuild the playlist, so
			// setupTrackList can scroll back afterwards.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				// Prefers the service's now-playing text, ignoring the no_track placeholder, and
				// appends the current uri when the item shows its URL; without a service track it
				// describes the playlist's current item, and -1 there means no current track.
				String title = "";
				if (audioService != null && audioService.hasTrack()) {
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, currentTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						title = buildListeningText(currentItem);
					}
				}
				// When nothing is known about the track, the text falls back to the app name, so
				// the share text is never empty.
				if (title.length() == 0) {
					title = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);

				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				// Stopping goes through a started-service intent using the service's own stop
				// action and class.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled) {
				// Devices with no phone radio get no ringtone entry; setAudioAsSound repeats the
				// check.
				if (hasPhoneRadio()) {
					menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationMenuEnabled) {
				menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				// Records the item and shows the progress dialog; the actual fetch starts in
				// onPrepareDialog for DIALOG_GET_TRACK_INFO.
				case GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLive();
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				case GROUP_RINGTONE:
					// Setting a sound first needs write-settings access; if it is missing, the
					// request is stored and resumed from onActivityResult once the user returns
					// from the settings screen.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermissionCheck(REQUEST_PERMISSION_RINGTONE_ALL, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE_ALL, trackIndex);
						}
					}
					break;
				case GROUP_NOTIFICATION_SOUND:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermissionCheck(REQUEST_PERMISSION_RINGTONE_NOTIFICATION, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE_NOTIFICATION, trackIndex);
						}
					}
					break;
				case GROUP_ALARM_SOUND:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermissionCheck(REQUEST_PERMISSION_RINGTONE_ALARM, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE_ALARM, trackIndex);
						}
					}
					break;
				case GROUP_SHARE:
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String title = buildListeningText(audioItem);
								if (title.length() == 0) {
									title = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case GROUP_PLAY:
					playTrackAt(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case GROUP_PAUSE:
					// Pause and stop act only when the service plays this playlist and the chosen
					// track is its current one; any other track is ignored.
					if (audioService != null && playlist != null) {
						boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (isPlayingPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case GROUP_STOP:
					if (audioService != null && playlist != null) {
						boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (isPlayingPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case GROUP_PLAY_FROM_BEGINNING:
					playTrackAt(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Downloads through the bound cache service when available, otherwise through a
				// started DOWNLOAD intent; the autoplay flag is true here and false for caching to
				// the device, and live streams or non-downloadable items are skipped.
				case GROUP_OFFLINE_LISTEN:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case GROUP_CACHE_TO_DEVICE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case GROUP_REMOVE_FROM_PHONE:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// For the track now loaded in the service, playback seeks to 0 and the cached
				// progress is reset; for other tracks only the cached progress is reset, which
				// needs the cache service. The list is redrawn only when something was reset.
				case GROUP_RESET_PROGRESS:
					if (audioService != null && playlist != null) {
						boolean reset;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							reset = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
							reset = true;
						} else {
							reset = false;
						}
						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes through the bound cache service or, when not bound, through a started
				// DELETE intent carrying the uri.
				case GROUP_DELETE_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}

		return handled || super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder = alertBuilder.setCancelable(true);
				alertBuilder = alertBuilder.setView(trackInfoView);
				alertBuilder = alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				});
				alertBuilder = alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = alertBuilder.create();
				break;

			case DIALOG_GET_TRACK_INFO:
				ProgressDialog gettingTrackInfo = new ProgressDialog(this);
				dialog = gettingTrackInfo;
				gettingTrackInfo.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfo.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch, forgets the pending item and
				// removes the dialog so the next request builds a new one.
				gettingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		switch (request) {
			case REQUEST_PERMISSION_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestValue != -1) {
						setSoundWithPermissionCheck(pendingRequestCode, pendingRequestValue);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestValue = -1;
				}
				break;
		}
		super.onActivityResult(request, result, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_RINGTONE_ALL:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_PERMISSION_RINGTONE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_PERMISSION_RINGTONE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title.setText(trackInfoTitle);
						} else {
							title.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it happens after the new text has been
								// laid out; an immediate scrollTo would be clamped to the old
								// content height.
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
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GET_TRACK_INFO:
				AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					// Live items fetch stream metadata by uri unless that uri equals lastBadHtml,
					// in which case the info is shown at once with AudioResult.empty().
					if (item.type.isLive()) {
						if (hasNewHtml(item.uri)) {
							pendingTrackInfoItem = item;
							MetadataFetchTask.ResultListener metadataCallback = new AudioLoadCallback(this, item);
							MetadataFetchTask fetchTask = new MetadataFetchTask(metadataCallback);
							trackInfoTask = fetchTask;
							String[] urls = new String[] { item.uri };
							fetchTask.execute(urls);
						} else {
							showTrackInfo(item, AudioResult.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						TrackInfoCallback callback = new TrackInfoCallback(this, item);
						// Asset names are prefixed with the playlist folder when it is non-empty;
						// folder "music" and uri "a.mp3" open "music/a.mp3". Other items are read
						// from their uri by FileInfoTask.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String assetName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									assetName = folder + "/" + assetName;
								}
								AssetFileDescriptor assetFd = getAssets().openFd(assetName);
								AssetFileDescriptor[] params = new AssetFileDescriptor[] { assetFd };
								task.execute(params);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new ShowTrackInfoTask(this, item));
								}
							}
						} else {
							FileInfoTask task = new FileInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no pending item, an error task is posted instead of starting a fetch.
					if (handler != null) {
						handler.post(new TrackInfoErrorTask(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem item = menu.findItem(R.id.shuffle_mode);
	    if (item != null) {
			SubMenu shuffleMode = item.getSubMenu();
			if (shuffleMode != null) {
				Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();
				int checkId = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = shuffleMode.findItem(checkId);
				if (item != null) {
					item.setChecked(true);
				}
			}
	    }
	    item = menu.findItem(R.id.repeat_mode);
	    if (item != null) {
			SubMenu repeatMode = item.getSubMenu();
			if (repeatMode != null) {
				Playlist.RepeatMode playlistMode = getSavedRepeatMode();
				int checkId = R.id.repeat_mode_off;
				switch (playlistMode) {
					case OFF:
						checkId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;
				}
				item = repeatMode.findItem(checkId);
				if (item != null) {
					item.setChecked(true);
				}
			}
	    }
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio269569_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_APP_NAME;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * Applies playlist manager results: a loaded or expanded playlist replaces the current one,
	 * takes the saved modes, is synced to the service and redrawn; a missing saved playlist
	 * triggers expansion; an expand error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service against the old
				// playlist; a service with no playlist or the same one is then switched to the new
				// list.
				boolean playPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
				Playlist newPlaylist = Audio269569_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupTrackList();
					updateShuffleIndicator(getSavedPlaylistMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// A loaded playlist is saved again at once; the expanded case skips this
					// because expandPlaylist asked the manager to save after expanding.
					savePlaylist();

					if (playPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
				Playlist newPlaylist = Audio269569_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupTrackList();
					updateShuffleIndicator(getSavedPlaylistMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (playPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf expects the status extra to be a PlaylistStatus constant name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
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
	 * Updates the controls from service broadcasts; every broadcast is ignored unless the service
	 * is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
				intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
				// The state extra must be an AudioService.PlaybackState constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
				switch (state) {
					// Preparing shows the new title and the pause button, stops blinking and
					// resets the progress to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (progressBlinker != null && currentTimeText != null) {
							progressBlinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (progressBlinker != null && currentTimeText != null) {
							progressBlinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
						// On stop the title is cleared unless it already shows the no_track text,
						// so the placeholder stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing calls updateSeekBar, which restarts the one-second
						// seekBarUpdater loop.
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (progressBlinker != null && currentTimeText != null) {
							progressBlinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					default:
						break;
				}

				// Every state change redraws the list so row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
				// An empty or missing now-playing text shows the no_track string; a non-empty text
				// is blanked while stopped, keeping the title clear after a stop.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// Keep the title cleared while playback is stopped
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Marks the track as current, hands this playlist to the service and starts it with a play
	 * intent carrying the index; started-service intents let playback outlive the binding. If not
	 * yet bound, the same intent is used to bind.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			trackIntent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", trackIndex);
			startService(trackIntent);

			// Forces updateSeekBar to reload the title view and fill in the new now-playing text.
			currentTrackTitleText = null;

			if (!serviceBound) {
				bindingPending = true;
				bindService(trackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Returns "audio_event", the lowercase app name followed by "_event".
	 */
	private static String getAnalyticsEventName() {
		return ANALYTICS_APP_NAME.toLowerCase() + "_event";
	}

	// Sets the playlist on the audio service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.isSameInstance(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int oldIndex = oldPlaylist.getCurrentIndex();
					if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							oldIndex = newPlaylist.indexOf(currentItem);
							if (oldIndex == -1) {
								oldIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							oldIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}
				// The new playlist takes over the service's playback state, so the list shows
				// playing or paused correctly after the swap.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * With metadata, the title gains two line breaks and the stream's song title, and the stream
	 * block lists online or offline (status other than 0 means online), listeners, peak, maximum
	 * and bitrate; without metadata only the title is set and the block is blank. Artist, album
	 * and year are always blank here.
	 */
	private void setTrackInfo(AudioItem item, AudioResult metadata) {
		if (metadata != null && metadata != AudioResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, but removing the progress dialog and showing the info dialog
	 * are posted to the handler, so this may be called from a task callback off the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final AudioResult metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A null url counts as not new, so it also skips the fetch path.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * A cached file counts only if the cache service is bound and the path it gives for the url
	 * exists on disk.
	 */
	private boolean cachedFileExists(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers dismissal without a button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the request first so dialog callbacks and onRequestPermissionsResult can finish it.
	 * Without storage permission it asks, showing a rationale dialog when the system suggests one;
	 * with permission it maps the code to a RingtoneManager type and sets the sound immediately.
	 */
	private void setSoundWithPermissionCheck(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRequestValue = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio269569.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestValue = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_PERMISSION_RINGTONE_ALL:
					setAudioAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_PERMISSION_RINGTONE_NOTIFICATION:
					setAudioAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_PERMISSION_RINGTONE_ALARM:
					setAudioAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}

	/**
	 * Stores the request, then asks for confirmation before opening the system screen that grants
	 * write-settings access to this package; the outcome arrives in onActivityResult under
	 * REQUEST_PERMISSION_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRequestValue = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
						startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestValue = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		});
	}

	/**
	 * Requires mounted external storage, a valid index and a non-live item, and a phone radio for
	 * ringtones; it then starts SetRingtoneService with the item, the playlist folder and the
	 * sound type. Each failure shows a toast instead.
	 */
	private void setAudioAsSound(int trackIndex, int soundType) {
		boolean sdCardExists = "mounted".equals(Environment.getExternalStorageState());
		if (sdCardExists) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here are accepted; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName = "";
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}

	@Override
	public void onClick(View control) {
		if (control != null) {
			switch (control.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int startIndex = 0;
						if (playlist != null) {
							startIndex = playlist.getCurrentIndex();
						}
						playIntent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", startIndex);
						playIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);

						startService(playIntent);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case R.id.prev:
					if (isPlayingPlaylist()) {
						Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(previousIntent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlayingPlaylist()) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					} else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					// Shuffle toggles between sequential and shuffle and shows a toast with the
					// new state.
					Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getSavedRepeatMode();
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
					// at each step.
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing is true and the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Means the service holds a playlist isSameAs this one, not that audio is actually sounding.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Below API 23 there is no separate write-settings grant, so access is assumed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * One Toast is reused, so rapid mode changes replace its text instead of queueing more toasts.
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
	 * Records the text in statusText even when the title view is missing, so it can be saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (currentTrackTitleText == null) {
			currentTrackTitleText = (TextView)findViewById(R.id.track_title);
		}
		if (currentTrackTitleText != null) {
			currentTrackTitleText.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * Looks the seek bar up again, then enables it only when the service holds this playlist. With
	 * a track it sets max to the duration, shows position and total time (-1 shows "0:00") and
	 * starts the one-second updater while playing. Only user drags seek the service.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (currentTrackTitleText == null) {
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
						// Update the seek bar every second
						seekBar.postDelayed(seekBarUpdater, 1000L);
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

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * If the menu item does not exist yet, the request is remembered in showRefreshProgress and
	 * applied by onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshProgress = false;
		} else {
			showRefreshProgress = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showRefreshProgress = false;
	}

	/**
	 * Starts the manager's LOAD with the playlist file and maximum age; the result arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.action.LOAD", null, this, Audio269569_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, plus playback state and current index;
	 * commit writes synchronously before onPause returns.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor preferencesEditor = preferences.edit();
				if (preferencesEditor != null) {
					preferencesEditor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						preferencesEditor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						preferencesEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					preferencesEditor.commit();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name, so the playlist is handed over through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.action.SAVE", null, this, Audio269569_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio269569_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Gives the manager a track-less template through setCurrentPlaylist plus the resource ids it
	 * needs to add tracks, and asks it to save after expanding; the spinner shows until
	 * PLAYLIST_EXPANDED or an expand error hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269569_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio269569/playlist_752433_544913_269569";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getSavedPlaylistMode();
		playlistExpander.repeatMode = getSavedRepeatMode();
		playlistExpander.className = getClass().getName();
		Playlist template = playlistExpander.build();
		Audio269569_PlaylistManager.setCurrentPlaylist(template);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269569_track_files);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269569_track_titles);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269569_track_descriptions);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269569_track_types);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * row. Pending autoplay starts track 0 only when the service is stopped, or paused on a
	 * different playlist.
	 */
	private void setupTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269569));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist in the background: it clears downloaded flags
	 * whose files are gone or no longer kept, resumes queued downloads when auto-download is on,
	 * marks non-playing items stopped and marks the playing one streaming, playing or paused. It
	 * returns whether anything changed.
	 */
	final class CachePlaylistTask extends AsyncTask {
		Audio269569 activity;

		@Override
		protected final Object doInBackground(Object[] parameters) {
			boolean result = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// With caching disabled, every downloaded flag in the playlist is cleared; with it
				// enabled, only entries whose file is missing are cleared.
				boolean keepDownloaded = CacheSettings.isCacheEnabled();
				boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// isPlayingItem is always combined with playing below, so an item is treated
					// as current only when the service plays this playlist.
					boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isPlayingItem = audioItem.matches(playingItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem item = activity.cacheService.getItem(url);
								if (item.downloaded && !(keepDownloaded && activity.cachedFileExists(url))) {
									activity.cacheService.setDownloaded(url, false);
									result = true;
								}
								CacheItem.CacheState state = item.state;
								if (autoDownloadQueued && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										activity.cacheService.download(audioItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !isPlayingItem)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							if (playing && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the downloaded flags are checked.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
									&& !(keepDownloaded && activity.cachedFileExists(url))) {
								activity.cacheService.setDownloaded(url, false);
								result = true;
							}
						}
					}
				}
			}
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean playlistChanged = (Boolean)result;
			// The list is redrawn only when the task was not cancelled and changed at least one
			// entry.
			if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shuffle on keeps the current icon and tints it with the accent; sequential and unknown modes
	 * reset the icon and use the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Shuffles the local playlist; the service's playlist is reshuffled only when its order
	 * differs from the local one, so a shared instance is not shuffled twice. The mode is saved by
	 * name and a toast shows the message when one is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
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
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getSharedPreferences(PREFS_NAME_AUDIO_ACTIVITY, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				preferencesEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reads the saved mode name, defaulting to SEQUENTIAL; the playlist, service and constant
	 * fallbacks apply only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getSavedPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME_AUDIO_ACTIVITY, MODE_PRIVATE);
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Same lookup as the shuffle mode, with OFF as the default repeat mode.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME_AUDIO_ACTIVITY, MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both in the accent color;
	 * OFF and unknown modes use the plain icon in the secondary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode goes to the service and the local playlist, then to the indicator and preferences,
	 * so menus and restarts see the same value.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getSharedPreferences(PREFS_NAME_AUDIO_ACTIVITY, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
				preferencesEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Callback for the live-stream metadata fetch: a result is shown through showTrackInfo, and
	 * HTTP or bad-HTML errors store the returned HTML in lastBadHtml for hasNewHtml to compare.
	 */
	static final class AudioLoadCallback implements MetadataFetchTask.ResultListener 
	{
		final Audio269569 outer;
		final AudioItem item;

		AudioLoadCallback(Audio269569 activity, AudioItem audioItem) {
			outer = activity;
			item = audioItem;
		}

		@Override
		public final void onResult(AudioResult result) {
			outer.showTrackInfo(this.item, result);
		}

		@Override
		public final void onError(String html, int error) {
			switch (error) {
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_BAD_HTML:
				outer.lastBadHtml = html;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Callback for asset and file info tasks: it copies the title and description from the item
	 * and artist, album and year from the result (blank when null), then shows the info dialog
	 * directly.
	 */
	static final class TrackInfoCallback implements TrackInfoListener 
	{
		final Audio269569 outer;
		final AudioItem item;

		TrackInfoCallback(Audio269569 activity, AudioItem audioItem) {
			outer = activity;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(AudioResult track) {
			outer.removeDialog(DIALOG_GET_TRACK_INFO);
			outer.trackInfoTask = null;
			outer.trackInfoTitle = item.title;
			if (track != null) {
				outer.trackInfoArtist = track.artist;
				outer.trackInfoAlbum  = track.album;
				outer.trackInfoYear   = track.year;
			}
			else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum  = "";
				outer.trackInfoYear   = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.pendingTrackInfoItem = null;
			outer.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Posted through the handler when an asset cannot be opened; it shows the info dialog with
	 * only the item's title and description.
	 */
	static final class ShowTrackInfoTask implements Runnable {

		final Audio269569 outer;
		final AudioItem item;

		ShowTrackInfoTask(Audio269569 activity, AudioItem audioItem) {
			outer = activity;
			item = audioItem;
		}

		@Override
		public final void run() {
			outer.removeDialog(DIALOG_GET_TRACK_INFO);
			outer.trackInfoTask = null;
			// The pending item is cleared before the fields below are set.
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
