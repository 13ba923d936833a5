/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService while a bound AudioCacheService tracks downloaded
 * copies of tracks. onStart binds both services and registers three broadcast receivers, and
 * onStop undoes all of that, so every method that reaches audioService or audioCacheService has to
 * cope with them being null or stale. Loading, expanding and saving the playlist run in
 * Audio269474_PlaylistManager, which reports back by broadcast; PlaylistManagerReceiver then swaps
 * in the new playlist, aligns it with the service and refreshes the adapter. Shuffle and repeat
 * modes persist in shared preferences and are copied onto both the activity's playlist and the
 * service's playlist. The row context menu leads to a two-step track-info dialog flow and to
 * setting a track as ringtone, notification or alarm sound behind write-settings and storage
 * permission checks.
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

/**
 * Serves as the click listener for the transport buttons and as both item-click and context-menu
 * listener for the playlist rows; refreshAdapter passes this activity to PlaylistAdapter in all
 * three roles.
 */
public class Audio269474 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Label resource passed to AppInfo.getAppName when a share text would otherwise be empty.
	 */
	int appLabelRes = -1;
	private static boolean firstLaunch = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the "material"
	 * tag.
	 */
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	/**
	 * Request code for the system write-settings screen. It lies outside 1 to 3, the codes used
	 * for ringtone, notification and alarm, so onActivityResult and onRequestPermissionsResult can
	 * tell the two flows apart.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Sound request code (1, 2 or 3) that waits while a settings or permission dialog is open; -1
	 * means nothing is pending, and every outcome resets it.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position to set as a sound once the pending request completes; it is reset to -1
	 * together with pendingRequestCode.
	 */
	private int pendingRequestArg = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick mode changes replace the text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	/**
	 * Tint for the transport icons and time labels; applyThemeColors overwrites it, and onCreate
	 * calls that method.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators when they are in their default state; derived
	 * from primaryColor in applyThemeColors.
	 */
	private int accentTint = -536870913;
	/**
	 * Set only when onToolbarSwatchReady receives a vibrant colour other than -1; it then paints
	 * the music controls background.
	 */
	private int toolbarColor;
	/**
	 * True between onServiceConnected and onStop or a disconnect; onStop uses it to decide whether
	 * to unbind.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop, so onStart does not bind a second time while a
	 * connection is still on its way.
	 */
	private boolean serviceBinding = false;
	/**
	 * These flags decide whether each context menu action is added, and onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Controls whether the share action is kept in the options menu; when false the item is
	 * removed.
	 */
	private boolean shareMenuVisible = true;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Visibility phase of the blinking elapsed-time label; flipped on every blinker tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it can safely touch
	 * dialogs and views from task callbacks.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Connection to AudioService; on connect it reconciles the activity's playlist with the one
	 * the service already holds before any playback command is sent.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is expected to be a ServiceBinder whose serviceRef yields the service
			// instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Fill the seek bar and time labels from the service's current state now that it is
			// reachable.
			updateSeekBar();
			// When the service is already paused, start the blinker so the elapsed time flashes
			// just as it does after a pause broadcast.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist foundPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives ours, with auto-play off
				// so binding alone never starts sound.
				if ( (foundPlaylist == null) || (foundPlaylist.size() == 0) ) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(foundPlaylist)) {
					playlist = foundPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(foundPlaylist);
					}
				}

				// A play request made before the connection existed is carried out now, once, from
				// the first track.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// Indicators are refreshed here because getShuffleMode and getRepeatMode can fall back
			// to the service's modes when preferences are unavailable.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}

	};

	/**
	 * True while the cache service connection is live; onStop unbinds only when it is set.
	 */
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Same ServiceBinder pattern as the playback connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Each playlist screen keeps its cache records in its own data file, named after this
			// activity.
			audioCacheService.selectCache("Audio269474_cache.dat");
			// Bring the cache records of the playlist's items in line with the loaded index
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio269474.this;
			cacheTask.execute();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropping the loader means no cache-backed track info is attempted after the cache
			// service is gone.
			trackInfoLoader = null;
		}
	};

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private String statusText;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Each tick alternates the elapsed-time label between shown and hidden; since blinkOn starts
	 * false, the first tick hides it and the second shows it again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView trackTitleView;

	/**
	 * Reconciles cache records with the files on disk and with the playback service's state off
	 * the main thread; the result says whether any record changed so onPostExecute can redraw the
	 * list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by the caller before execute; doInBackground reads all state through this reference.
		 */
		Audio269474 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean isPlaylistUpdated = false;
			final Audio269474 _activity = activity;

			// Without a playlist or a connected cache service there is nothing to reconcile, so no
			// redraw is requested.
			if ( (_activity.playlist == null) || (_activity.audioCacheService == null) ) {
				return new Boolean(isPlaylistUpdated);
			}

			// Both settings are read once, before the loop, so one pass uses a single consistent
			// view of them.
			final boolean isCacheEnabled = CacheSettings.isCacheEnabled();
			final boolean isQueueEnabled = CacheSettings.isAutoDownloadEnabled();
			// With a playback service connected, play states are reconciled as well as download
			// flags.
			if (_activity.audioService != null) {
				Playlist currentPlaylist = _activity.audioService.getPlaylist();
				// Whether the service is playing this very list; only then can one of its items be
				// the active one.
				final boolean isPlaylistActive = _activity.playlist.isSameAs(currentPlaylist);
				AudioItem activeItem;
				if (isPlaylistActive) {
					activeItem = _activity.audioService.getCurrentItem();
				}
				else {
					// When this list is not the service's list, items are matched against the
					// empty item instead of the service's current item.
					activeItem = AudioItem.empty();
				}
				final int n = _activity.playlist.size();
				// The loop checks isCancelled on every item, so onStop's cancel ends the pass
				// promptly.
				for (int i = 0; (i < n) && (!isCancelled()); i++) {
					AudioItem item = _activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					final String uri = item.uri;
					final boolean isActiveItem = item.matches(activeItem);

					if (_activity.audioCacheService.hasItem(uri)) {
						CacheItem cacheItem = _activity.audioCacheService.getItem(uri);

						// A downloaded flag is only trusted while the cached file still exists.
						if (cacheItem.downloaded) {
							boolean exists = false;
							// With caching disabled exists stays false, so every downloaded flag
							// is cleared; for example, three downloaded items yield three
							// setDownloaded(uri, false) calls.
							if (isCacheEnabled) {
								exists = _activity.audioCacheService != null
								&& uri != null
								&& uri.length() > 0
								&& new File(_activity.audioCacheService.getPath(uri)).exists();
							}
							if (!exists) {
								_activity.audioCacheService.setDownloaded(uri, false);
								isPlaylistUpdated = true;
							}
						}
						final CacheItem.CacheState state = cacheItem.state;
						// Queued downloads resume only when auto-download is on, and only for
						// downloadable items that are not live streams.
						if (isQueueEnabled && state == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLive()) {
								_activity.audioCacheService.download(item.uri, false, false);
							}
						}
						else if ( (state == CacheItem.CacheState.PLAYING)
								  || (state == CacheItem.CacheState.STREAMING) ) {
							if ( !isPlaylistActive || !isActiveItem) {
								_activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								isPlaylistUpdated = true;
							}
						}
					}

					// The active item takes its mark from the service: STREAMING or PLAYING while
					// playing, PAUSED while paused; a stopped service writes no mark here.
					if ( isPlaylistActive && isActiveItem ) {
						if (_activity.audioService.isPlaying()) {
							if (_activity.audioService.isStreaming()) {
								_activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								isPlaylistUpdated = true;
							}
							else {
								_activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								isPlaylistUpdated = true;
							}
						}
						else if (_activity.audioService.isPaused()) {
							_activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							isPlaylistUpdated = true;
						}
					}
				}
			}
			else {
				final int n = _activity.playlist.size();
				for (int i = 0; (i < n) && (!isCancelled()); i++) {
					AudioItem item = _activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					final String uri = item.uri;

					if (_activity.audioCacheService.hasItem(uri)) {
						CacheItem cacheItem = _activity.audioCacheService.getItem(uri);

						if (cacheItem.downloaded) {
							boolean exists = false;
							if (isCacheEnabled) {
								exists = _activity.audioCacheService != null
								&& uri != null
								&& uri.length() > 0
								&& new File(_activity.audioCacheService.getPath(uri)).exists();
							}
							if (!exists) {
								_activity.audioCacheService.setDownloaded(uri, false);
								isPlaylistUpdated = true;
							}
						}
					}
				}
			}

			return new Boolean(isPlaylistUpdated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean isPlaylistUpdated) {
			// Runs on the main thread; a cancelled task never touches the adapter.
			if ( !isCancelled() && isPlaylistUpdated ) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}
	/**
	 * Held so onStop can cancel a pass that is still running.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
	 */
	View trackInfoView;
	/**
	 * Scroll offset of the dialog's scroll view, saved in onSaveInstanceState and reapplied by a
	 * posted scrollTo after the description is set.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the dialog text; they are saved and restored across recreation so
	 * the dialog can be rebuilt with the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; saved as a Parcelable so a
	 * recreated activity can restart the fetch.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because fetch callbacks write it and the main thread reads it in hasNewHtml; it
	 * holds the last stream URI or response that produced no usable metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track lists can be expanded, in which case the playlist is loaded from and
	 * saved to a JSON file by the playlist manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Marks that the first track should be played once both a playlist and the service are ready;
	 * consumed by onServiceConnected or refreshAdapter.
	 */
	private boolean refreshPending;

	/** True if a configuration change is in progress. */
	private boolean configChanging;

	/**
	 * True while dialog 2 is meant to be on screen; its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSession trackInfoLoader;
	/**
	 * Context menu group for the track-info action, distinct from groups 1 to 4 and 11 to 19 used
	 * in onContextItemSelected.
	 */
	private static final int ID_TRACK_INFO = 6;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set when the refresh spinner is asked for before the menu item exists; onCreateOptionsMenu
	 * starts the spinner and clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; expandable playlists set it.
	 */
	private boolean needRefreshAction;
	/**
	 * Refresh action whose action view shows progress; null when the action was removed from the
	 * menu.
	 */
	private MenuItem refreshMenuItem;

	@Override
	protected void setContentView() {
		setContentView(com.velvavo.lgusndapplroffln.R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(com.velvavo.lgusndapplroffln.R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only an unfinished fetch is saved; onCreate treats its presence as a reason to reload
		// the playlist with no age limit.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		// The key "LastBad7Html" has to match the one read back in onCreate.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is shown, read from its scroll
		// view at this moment.
		if (showingTrackInfo && (trackInfoView != null) ) {
			View v = trackInfoView.findViewById(com.velvavo.lgusndapplroffln.R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Spinner and refresh-action state go into the bundle so a recreated menu shows the same
		// refresh state.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(com.velvavo.lgusndapplroffln.R.string.Audio269474_activity_title);

		// Inflates the transport controls into the stub; with NO_ID the inflated root keeps the id
		// from its own layout instead of taking one from the stub.
		final ViewStub musicControlsViewStub = (ViewStub) findViewById(com.velvavo.lgusndapplroffln.R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(com.velvavo.lgusndapplroffln.R.layout.music_controls);
			musicControlsViewStub.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsViewStub.inflate();
			// If nothing was inflated, the stub is hidden so it takes no space.
			if (inflatedView == null) {
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility on every state change.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.velvavo.lgusndapplroffln.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.velvavo.lgusndapplroffln.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(com.velvavo.lgusndapplroffln.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(com.velvavo.lgusndapplroffln.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(com.velvavo.lgusndapplroffln.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(com.velvavo.lgusndapplroffln.R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout is expected to contain the recycler; it is used without a null check here and
		// in several handlers.
		recyclerView = (RecyclerView) findViewById(com.velvavo.lgusndapplroffln.R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app label as unresolved; it is resolved once and kept.
		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getLabelResource(this);
		}

		// Becomes true when a track-info fetch was interrupted by recreation; it forces the
		// playlist load below to ignore the cached copy's age.
		boolean handlingConfigLoad = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				handlingConfigLoad = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored status text is shown again right away, before any service broadcast
			// arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// No deferred first-track play is carried over from a previous instance.
		refreshPending = false;

		// If the manager is not already loading, either start a file-backed load (expandable
		// lists) or build the list directly from resource arrays.
		if (!Audio269474_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
								 com.velvavo.lgusndapplroffln.R.array.Audio269474_track_types,
								 com.velvavo.lgusndapplroffln.R.array.Audio269474_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 0 when track info is shown or pending, otherwise 86,400,000
				// ms, that is 24 hours; the answer arrives as a PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED broadcast.
				startPlaylistLoad((showingTrackInfo || handlingConfigLoad) ? 0L : 86400000L);
			}
			else {
				// A fixed list is built synchronously from four parallel resource arrays (files,
				// titles, descriptions, types), using the saved shuffle and repeat modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio269474/playlist_752433_544913_269474";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
								com.velvavo.lgusndapplroffln.R.array.Audio269474_track_files,
								com.velvavo.lgusndapplroffln.R.array.Audio269474_track_titles,
								com.velvavo.lgusndapplroffln.R.array.Audio269474_track_descriptions,
								com.velvavo.lgusndapplroffln.R.array.Audio269474_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.className = getClass().getName();
				playlist = trackExpander.build();
				refreshAdapter();
			}
		}
		else {
			// While the manager is busy, the expandable flag is recomputed only on a fresh start;
			// after recreation the restored values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
									 com.velvavo.lgusndapplroffln.R.array.Audio269474_track_types,
									 com.velvavo.lgusndapplroffln.R.array.Audio269474_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already in progress should show the refresh spinner; if the menu is not
			// built yet the start is deferred.
			if (Audio269474_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.attach(this, (LinearLayout) findViewById(com.velvavo.lgusndapplroffln.R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// The -1 argument makes applyThemeColors derive colours from the toolbar theme rather than
		// from a palette swatch.
		applyThemeColors(-1);
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is no older than maxAge
	 * milliseconds; PlaylistManagerReceiver handles the reply, and NOT_LOADED leads on to
	 * expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.action.LOAD", null, this,
								   Audio269474_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269474_playlist.json");
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Starts expansion of the resource track lists into a full playlist; the manager saves the
	 * result and answers with PLAYLIST_EXPANDED, or with ERROR status ERROR_EXPANDING, and either
	 * one stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.action.EXPAND", null,
								   getApplicationContext(), Audio269474_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio269474/playlist_752433_544913_269474";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The manager receives a playlist that carries only id, source, modes and class name
		// through its static holder; the tracks come from the resource ids in the extras.
		Audio269474_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", com.velvavo.lgusndapplroffln.R.array.Audio269474_track_files);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", com.velvavo.lgusndapplroffln.R.array.Audio269474_track_titles);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.velvavo.lgusndapplroffln.R.array.Audio269474_track_descriptions);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.velvavo.lgusndapplroffln.R.array.Audio269474_track_types);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269474_playlist.json");
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
	 * scroll position saved by savePlaybackState, then carries out a pending first-track play if
	 * the service allows it.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
										this, this, this, playlist, com.velvavo.lgusndapplroffln.R.layout.audio_list_row_audio269474));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// "listIndex" is the first fully visible row written by savePlaybackState; it defaults
			// to the top.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (refreshPending && (playlist != null) && (audioService != null)) {
			Playlist foundPlaylist = audioService.getPlaylist();
			boolean matchingPlaylist = playlist.isSameAs(foundPlaylist);
			// The pending play starts track 0 only when the service is stopped, or paused on
			// another list; for example, a service paused on this same list keeps its place. The
			// flag is cleared either way.
			if ( audioService.isStopped() || ( audioService.isPaused() && !matchingPlaylist ) ) {
				playTrack(0);
			}
			refreshPending = false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read on every start so a preference changed elsewhere takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			// The service must be bound in order for it to be created.
			serviceBinding = true;
			// Binding with auto-create starts the service if needed; the START action and player
			// type 0 travel in the bind intent.
			Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The cache service is bound alongside; its connection starts a CacheSyncTask.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so each start and stop pair registers it once.
		if (audioServiceReceiver == null) {
			IntentFilter updateIntentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
			updateIntentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
			updateIntentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
			updateIntentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
			updateIntentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
			updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, updateIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter updateIntentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
			updateIntentFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
			updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, updateIntentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter updateIntentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.broadcast.PLAYLIST_LOADED");
			updateIntentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			updateIntentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.broadcast.PLAYLIST_SAVED");
			updateIntentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			updateIntentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.broadcast.ERROR");
			updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, updateIntentFilter);
			}
		}

		// audioService survives onStop, so on a restart the bar can be filled from the earlier
		// reference before the new connection arrives.
		updateSeekBar();
	}

	/**
	 * Re-finds the seek bar each time because onStop clears the field, enables it only while the
	 * service plays this playlist, fills position and duration, and schedules progressUpdater one
	 * second ahead while playing; -1 from the service means unknown and shows as "0:00".
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(com.velvavo.lgusndapplroffln.R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is fetched only when the cached title view is null; onStop and
					// playTrack clear it to force this refresh.
					if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					// Position -1 is treated as unknown; a position of 65000, for instance, sets
					// progress 65000 and the formatted time as the label.
					if (position != -1) {
						seekBar.setProgress(position);
						String s = TimeFormatter.format(position);
						setCurrentTime(s);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						String s = TimeFormatter.format(duration);
						setTotalTime(s);
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every call; it seeks only for user drags and only
				// while this playlist is the service's.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							String s = TimeFormatter.format(progress);
							setCurrentTime(s);
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// The play and pause buttons follow the service's playing state once the bar is
				// set.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving it.
		if ( playlistExpandable
			 && !Audio269474_PlaylistManager.isSaving(this) ) {
			savePlaylist();
		}

		// The sync pass may still be running against services about to be unbound, so it is
		// cancelled first.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both binding flags reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared views are looked up again on the next start, and the null title view makes
		// updateSeekBar reload the title.
		trackTitleView = null;
		seekBar = null;

		// The spinner is collapsed, and any deferred start is dropped.
		stopRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The blinker's periodic work is stopped when the activity goes away.
		blinker.stop();

		// A running track-info fetch is cancelled; its pending item is forgotten.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		// The service reference is released only here, not in onStop.
		audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Scroll position and playlist state are written on every pause, so they survive whatever
		// follows.
		savePlaybackState();
		// Pairs with onRetainCustomNonConfigurationInstance, which sets the flag before a
		// configuration change.
		configChanging = false;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), the playlist's playback
	 * state name and current index in this activity's private preferences; commit writes
	 * synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstCompletelyVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemIndex == RecyclerView.NO_POSITION) {
				firstCompletelyVisibleItemIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompletelyVisibleItemIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable list, a finished expansion is repeated and a saved file is
		// reloaded with a 24-hour age limit; other manager statuses start nothing.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio269474_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set just before a configuration change and cleared again in onPause.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Returning from the write-settings screen: if writing is now allowed and a request is
		// pending, continue with the storage permission step, otherwise drop the request.
		case WRITE_SETTINGS_REQUEST_CODE:
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
					ensureStoragePermission(pendingRequestCode, pendingRequestArg);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onToolbarSwatchReady(int rgbVibrant, int rgbLightVibrant) {
		// -1 means no vibrant swatch was found, so the music controls keep their background.
		if (rgbVibrant != -1) {
			this.toolbarColor = rgbVibrant;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(com.velvavo.lgusndapplroffln.R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(rgbLightVibrant);
	}

	/**
	 * Picks the primary tint from the toolbar theme's primary text colour when no swatch is given
	 * (-1), otherwise from the light vibrant swatch, then derives the accent tint as the theme's
	 * secondary text colour for that primary; accentTint equals primaryColor when the theme
	 * attribute does not resolve.
	 */
	private void applyThemeColors(int rgbLightVibrant) {
		if (rgbLightVibrant == -1) {
			int resourceId = ThemeUtils.resolveResourceId(this, com.velvavo.lgusndapplroffln.R.attr.toolbar_theme);
			if (resourceId != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resourceId));
			}
		}
		else {
			primaryColor = rgbLightVibrant;
		}
		accentTint = primaryColor;

		int theme = ThemeUtils.resolveResourceId(this, com.velvavo.lgusndapplroffln.R.attr.toolbar_theme);
		if (theme != 0) {
			accentTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}

		// Transport icons and time labels take the primary tint; the shuffle and repeat indicators
		// take the accent tint.
		ImageView icon = (ImageView) findViewById(com.velvavo.lgusndapplroffln.R.id.play);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(com.velvavo.lgusndapplroffln.R.id.pause);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(com.velvavo.lgusndapplroffln.R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		title = (TextView) findViewById(com.velvavo.lgusndapplroffln.R.id.time_current);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		icon = (ImageView) findViewById(com.velvavo.lgusndapplroffln.R.id.prev);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(com.velvavo.lgusndapplroffln.R.id.next);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(com.velvavo.lgusndapplroffln.R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(com.velvavo.lgusndapplroffln.R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		title = (TextView) findViewById(com.velvavo.lgusndapplroffln.R.id.time_total);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
	}

	/**
	 * True whenever the service's playlist is the same list as ours, whether it is playing, paused
	 * or stopped; most UI updates and control actions check it first.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			final LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in a field because onPrepareDialog fills it each time the
			// dialog is shown.
			trackInfoView = inflater.inflate(com.velvavo.lgusndapplroffln.R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(com.velvavo.lgusndapplroffln.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * True when html is non-null and differs from lastBadHtml; for example, a stream URI that just
	 * failed equals lastBadHtml, so no second fetch is started for it.
	 */
	private boolean hasNewHtml(String html) {
		boolean result = false;
		if ( html != null
			 && ( !html.equals(lastBadHtml) ) ) {
			result = true;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// Each optional field (artist, album, year, station info, description) shows its
			// heading, divider and text only when its string is non-empty, otherwise all three are
			// GONE.
			if (showingTrackInfo && (trackInfoView != null) ) {
				TextView titleText = (TextView) trackInfoView.findViewById(com.velvavo.lgusndapplroffln.R.id.title_text);
				if (titleText != null) {
					// An empty or missing title falls back to the "no title" string.
					if ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(com.velvavo.lgusndapplroffln.R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(com.velvavo.lgusndapplroffln.R.id.artist_heading);
				View line = trackInfoView.findViewById(com.velvavo.lgusndapplroffln.R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(com.velvavo.lgusndapplroffln.R.id.artist_text);
				if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(com.velvavo.lgusndapplroffln.R.id.album_heading);
				line = trackInfoView.findViewById(com.velvavo.lgusndapplroffln.R.id.album_line);
				text = (TextView) trackInfoView.findViewById(com.velvavo.lgusndapplroffln.R.id.album_text);
				if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(com.velvavo.lgusndapplroffln.R.id.year_heading);
				line = trackInfoView.findViewById(com.velvavo.lgusndapplroffln.R.id.year_line);
				text = (TextView) trackInfoView.findViewById(com.velvavo.lgusndapplroffln.R.id.year_text);
				if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(com.velvavo.lgusndapplroffln.R.id.shoutcast_heading);
				line = trackInfoView.findViewById(com.velvavo.lgusndapplroffln.R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(com.velvavo.lgusndapplroffln.R.id.shoutcast_text);
				if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(com.velvavo.lgusndapplroffln.R.id.description_heading);
				line = trackInfoView.findViewById(com.velvavo.lgusndapplroffln.R.id.description_line);
				text = (TextView) trackInfoView.findViewById(com.velvavo.lgusndapplroffln.R.id.description_text);
				if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.velvavo.lgusndapplroffln.R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description has been
							// laid out; scrolling at once would be clamped to the old content
							// height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
			// Preparing dialog 3 starts the fetch for the pending item: live streams fetch
			// metadata over the network, assets read their file descriptor, and other items read
			// the file at their URI.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					// A live stream whose URI last produced no metadata skips the network and goes
					// straight to the empty result.
					if ( hasNewHtml(item.uri) ) {
						trackInfoItem = item;
						MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
							@Override
							public void onError(String html, int code) {
							}

							@Override
							public void onResult(AudioResult result) {
								// Recording the URI here makes the next request for the same
								// stream skip the fetch.
								if ( (result == null) || (result == AudioResult.empty()) ) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, result);
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else {
						showTrackInfo(item, AudioResult.empty());
					}
				}
				else {
					trackInfoItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(AudioResult result) {
							showTrackInfo(item, result);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// For folder "audio" and uri "a.mp3" the asset path is "audio/a.mp3";
							// a null or empty folder leaves just "a.mp3".
							String path = ( (folder != null) && !"".equals(folder) ) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, AudioResult.empty());
									}
								});
							}
						}
					}
					else {
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else {
				// With no pending item the progress dialog is removed from a posted runnable,
				// after preparation has finished.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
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
	 * Called from fetch callbacks; clears the task and pending item at once, then on the main
	 * thread closes the progress dialog, builds the info text and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final AudioResult result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String separator = System.getProperty("line.separator");
					if ( (result == null)
						 || (result == AudioResult.empty()) ) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						// A found song title goes below the item title after a blank line, for
						// example "Radio One", empty line, "Some Song".
						if ( result.getSongTitle().length() > 0 ) {
							trackInfoTitle = item.title
											 + separator
											 + separator
											 + result.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						String liveStatus;
						// Any non-zero status counts as online.
						if (result.status != 0) {
							liveStatus = getString(com.velvavo.lgusndapplroffln.R.string.metadata_status_online);
						}
						else {
							liveStatus = getString(com.velvavo.lgusndapplroffln.R.string.metadata_status_offline);
						}
						// Station info is five lines: status, current and unique listeners, peak,
						// maximum, and bitrate, joined by the platform line separator.
						String stationInfo = liveStatus + separator
											 + getString(com.velvavo.lgusndapplroffln.R.string.metadata_current_listeners,
														 result.currentListeners,
														 result.uniqueListeners) + separator
											 + getString(com.velvavo.lgusndapplroffln.R.string.metadata_peak_listeners,
														 result.peakListeners) + separator
											 + getString(com.velvavo.lgusndapplroffln.R.string.metadata_max_listeners,
														 result.maxListeners) + separator
											 + getString(com.velvavo.lgusndapplroffln.R.string.metadata_bitrate,
														 result.bitrate);
						trackInfoShoutcast = stationInfo;
					}
					// Stream metadata carries no artist, album or year, so these sections are
					// hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.velvavo.lgusndapplroffln.R.string.Audio269474_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int viewId = view.getId();
			if (viewId == com.velvavo.lgusndapplroffln.R.id.play) {
				if (audioService != null) {
					// Play hands our playlist to the service and starts the play action at the
					// current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == com.velvavo.lgusndapplroffln.R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == com.velvavo.lgusndapplroffln.R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == com.velvavo.lgusndapplroffln.R.id.prev) {
				// Previous and next go to the service when it plays this list; otherwise only the
				// local selection moves and the list is redrawn.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, com.velvavo.lgusndapplroffln.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == com.velvavo.lgusndapplroffln.R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, com.velvavo.lgusndapplroffln.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == com.velvavo.lgusndapplroffln.R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast describing the new
				// state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.velvavo.lgusndapplroffln.R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.velvavo.lgusndapplroffln.R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == com.velvavo.lgusndapplroffln.R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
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
				default:
					break;
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Selects the row in our playlist, fetches its item through the adapter (returning when none),
	 * hands the playlist to the service with auto-play off and sends play for that index.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the title view makes updateSeekBar reload the title for the new track.
			trackTitleView = null;
			if (!serviceBound) {
				// The service must be bound in order for it to be created.
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes; an unknown repeat
	 * mode falls through to the OFF entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(com.velvavo.lgusndapplroffln.R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL)
						 ? com.velvavo.lgusndapplroffln.R.id.shuffle_mode_off
						 : com.velvavo.lgusndapplroffln.R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(com.velvavo.lgusndapplroffln.R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch (mode) {
				default:
				case OFF:
					id = com.velvavo.lgusndapplroffln.R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = com.velvavo.lgusndapplroffln.R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = com.velvavo.lgusndapplroffln.R.id.repeat_mode_all;
					break;
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keeps the share action always visible with its icon, or removes it; keeps the refresh action
	 * only when it is needed and starts any spinner that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(com.velvavo.lgusndapplroffln.R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem menuItem = menu.findItem(com.velvavo.lgusndapplroffln.R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(com.velvavo.lgusndapplroffln.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(com.velvavo.lgusndapplroffln.R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.velvavo.lgusndapplroffln.R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(com.velvavo.lgusndapplroffln.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = false;
		int menuItemId = menuItem.getItemId();

		switch (menuItemId) {
		case com.velvavo.lgusndapplroffln.R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case com.velvavo.lgusndapplroffln.R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case com.velvavo.lgusndapplroffln.R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case com.velvavo.lgusndapplroffln.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case com.velvavo.lgusndapplroffln.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case com.velvavo.lgusndapplroffln.R.id.goto_current_track:
			Toast.makeText(this, com.velvavo.lgusndapplroffln.R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case com.velvavo.lgusndapplroffln.R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
		case com.velvavo.lgusndapplroffln.R.id.refresh:
			// Refresh saves scroll and playback state, then re-expands the playlist from
			// resources.
			savePlaybackState();

			expandPlaylist();

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			result = true;
			break;
		case com.velvavo.lgusndapplroffln.R.id.share: {
			// Share text prefers the service's now-playing text (unless it is the "no track"
			// text), followed by the URI for a remote item; otherwise it uses the playlist's
			// current item, and as a last resort the app's name.
			String title = "";
			if ((audioService != null) && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if ( (trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(com.velvavo.lgusndapplroffln.R.string.no_track)) ) {
					title = getString(com.velvavo.lgusndapplroffln.R.string.listening_to, trackTitle);
				}
				AudioItem item = audioService.getCurrentItem();
				if ( (item != null) && item.isRemote() ) {
					if (title.length() > 0) {
						title += " ";
					}
					title = title + item.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				title = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (title.length() == 0) {
				title = getString(com.velvavo.lgusndapplroffln.R.string.listening_to,
								  AppInfo.getAppName(this, appLabelRes));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);
			result = true;
			break;
		}
		default:
			break;
		}
		result = result || super.onOptionsItemSelected(menuItem);
		return result;
	}

	/**
	 * Before Android M apps can write system settings without asking, so this is true there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Records the pending request, then either asks for storage permission (after an explanation
	 * dialog when the system suggests one) or, when it is already granted, sets the sound at once
	 * and clears the pending state.
	 */
	private void ensureStoragePermission(int requestCode, int setAsSoundType) {
		pendingRequestCode = requestCode;
		pendingRequestArg = setAsSoundType;
		final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The permission request reuses the sound code, so
							// onRequestPermissionsResult can tell which sound type to set.
							ActivityCompat.requestPermissions(Audio269474.this, new String[] {
								"android.permission.WRITE_EXTERNAL_STORAGE"
							}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
						}
					}
				};
				showConfirmDialog(getString(com.velvavo.lgusndapplroffln.R.string.file_save_permission_request),
								  listener, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {
					"android.permission.WRITE_EXTERNAL_STORAGE"
				}, requestCode);
			}
		}
		else {
			// Request codes 1, 2 and 3 stand for ringtone, notification and alarm sound.
			switch (requestCode) {
			case 1:
				setAsSound(setAsSoundType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(setAsSoundType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(setAsSoundType, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Records the pending request and offers the system write-settings screen for this package;
	 * the answer comes back through onActivityResult under code 50.
	 */
	private void requestWriteSettings(int requestCode, int setAsSoundType) {
		pendingRequestCode = requestCode;
		pendingRequestArg = setAsSoundType;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRequestArg = -1;
					break;
				}
			}
		};
		showConfirmDialog(getString(com.velvavo.lgusndapplroffln.R.string.write_settings_permission_request),
						  listener, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Needs mounted external storage, a valid position and a non-live item; ringtones also need a
	 * phone-capable device, and the work itself is handed to SetRingtoneService with the item,
	 * folder and type.
	 */
	private void setAsSound(final int position, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState() ) ) {
			if (playlist == null) {
				Toast.makeText(this, com.velvavo.lgusndapplroffln.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item == null) {
				Toast.makeText(this, com.velvavo.lgusndapplroffln.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			if (item.type.isLive()) {
				Toast.makeText(this, getString(com.velvavo.lgusndapplroffln.R.string.unable_to_set_live_stream,
											   getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}
			// A notification or alarm sound is allowed on any device, but a ringtone on a device
			// without a phone radio gets a toast instead.
			if (isCellularPhone() || (type != RingtoneManager.TYPE_RINGTONE) ) {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else {
				Toast.makeText(this, com.velvavo.lgusndapplroffln.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(com.velvavo.lgusndapplroffln.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True unless the telephony manager reports PHONE_TYPE_NONE; a missing telephony manager
	 * counts as a phone.
	 */
	private boolean isCellularPhone() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if ( (telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ) {
			result = false;
		}
		return result;
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws for any other value.
	 */
	private String getSoundTypeName(int type) {
		String name = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(com.velvavo.lgusndapplroffln.R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(com.velvavo.lgusndapplroffln.R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(com.velvavo.lgusndapplroffln.R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ( (playlist != null) && playlist.isValidIndex(position) ) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The context menu group carries the action and the item id carries the row
				// position, which onContextItemSelected reads back as position.
				menu.add(ID_TRACK_INFO, position, 0, com.velvavo.lgusndapplroffln.R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(com.velvavo.lgusndapplroffln.R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isCellularPhone() ) {
				menu.add(1, position, 0, com.velvavo.lgusndapplroffln.R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, com.velvavo.lgusndapplroffln.R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, com.velvavo.lgusndapplroffln.R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, com.velvavo.lgusndapplroffln.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final boolean isHandled;
		// The row position is read back from the item id; -1 marks an item that is not a row
		// action and goes to the superclass.
		int position = menuItem.getItemId();

		if (position == -1) {
			isHandled = super.onContextItemSelected(menuItem);
		}
		else {
			switch (menuItem.getGroupId() ) {
			case 1:
				// Each sound action rechecks its flag, then passes through write-settings first
				// and storage permission second.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings() ) {
						ensureStoragePermission(1, position);
					}
					else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings() ) {
						ensureStoragePermission(2, position);
					}
					else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings() ) {
						ensureStoragePermission(3, position);
					}
					else {
						requestWriteSettings(3, position);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					String title = "";
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							title = buildNowPlayingText(item);
							if (title.length() == 0) {
								title = getString(com.velvavo.lgusndapplroffln.R.string.listening_to,
												  AppInfo.getAppName(Audio269474.this, appLabelRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else {
							Toast.makeText(Audio269474.this, com.velvavo.lgusndapplroffln.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Audio269474.this, com.velvavo.lgusndapplroffln.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// The item is stored and progress dialog 3 is shown; onPrepareDialog then starts the
			// fetch.
			case ID_TRACK_INFO:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLive();
						trackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			// Download with auto-play, through the bound cache service or, when it is not bound,
			// through a DOWNLOAD intent to it; only downloadable, non-live items.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if ( (item != null) && item.isDownloadable() && !item.type.isLive() ) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
							startService(intent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Same as group 11 but without auto-play and without the analytics calls.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if ( (item != null) && item.isDownloadable() && !item.type.isLive() ) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service.
			case 13:
				if ( (playlist != null) && (audioCacheService != null) ) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14:
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current item of the service's playlist.
			case 16:
				if ( (audioService != null) && (playlist != null) ) {
					Playlist serviceList = audioService.getPlaylist();
					if (playlist.isSameAs(serviceList) && playlist.isCurrentIndex(position) ) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if ( (audioService != null) && (playlist != null) ) {
					Playlist serviceList = audioService.getPlaylist();
					if (playlist.isSameAs(serviceList) && playlist.isCurrentIndex(position) ) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Restart: when the row is playing, seek to 0 and reset its saved progress; for any
			// other row only the saved progress is reset; the list is redrawn if anything changed.
			case 18:
				if ( (audioService != null) && (playlist != null) ) {
					boolean changed = false;
					Playlist serviceList = audioService.getPlaylist();
					if (playlist.isSameAs(serviceList) && playlist.isCurrentIndex(position) ) {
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
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file directly or through a DELETE intent when the cache service
			// is not bound.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						}
						else {
							Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			// Unknown groups return the superclass result directly and skip isHandled = true.
			default:
				return super.onContextItemSelected(menuItem);
			}
			isHandled = true;
		}
		return isHandled;
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getAnalyticsEvent() {
		String event = "Audio";
		event = event.toLowerCase() + "_event";
		return event;
	}

	/**
	 * Builds "listening to" text: the title followed by the non-empty parts of album, artist and
	 * year in brackets, then the URI for a remote item; with no title the URI alone is used. For
	 * title "Song", no album, artist "A", year "1999", the text inside is "Song (A, 1999)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Despite its name this variable only ever holds the album.
		String artistAlbumYear = "";
		String text = "";
		boolean haveAlbum = false;
		boolean haveArtist = false;
		boolean haveYear = false;
		if (item != null) {
			text = item.title;
			if ((text != null) && (text.length() > 0)) {
				artistAlbumYear = item.album;
				String artist = item.artist;
				String year = item.year;
				haveAlbum = (artistAlbumYear != null) && (artistAlbumYear.length() > 0);
				haveArtist = (artist != null) && (artist.length() > 0);
				haveYear = (year != null) && (year.length() > 0);
				if (haveAlbum || haveArtist || haveYear) {
					text += " (";
					if (haveAlbum) {
						text += artistAlbumYear;
						if (haveArtist) {
							text += ", " + artist;
						}
						if (haveYear) {
							text += ", " + year;
						}
					}
					else if (haveArtist) {
						text += artist;
						if (haveYear) {
							text += ", " + year;
						}
					}
					else if (haveYear) {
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
			}
			else {
				String uri = item.uri;
				if ((uri != null) && uri.length() > 0) {
					text = item.uri;
				}
				else {
					text = "";
				}
			}
		}
		text = getString(com.velvavo.lgusndapplroffln.R.string.listening_to, text);
		return text;
	}

	/**
	 * The view lookups are cached lazily, and a missing view makes the call a no-op.
	 */
	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.velvavo.lgusndapplroffln.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.velvavo.lgusndapplroffln.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * statusText is kept even when the view is missing, because the state save and the Stopped
	 * handling read it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.velvavo.lgusndapplroffln.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The play button shows unless this playlist is playing, and the pause button the opposite;
	 * for example, playing another screen's list shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isNowPlaying = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.velvavo.lgusndapplroffln.R.id.play);
		}
		if (playButton != null) {
			if (isNowPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.velvavo.lgusndapplroffln.R.id.pause);
		}
		if (pauseButton != null) {
			if (isNowPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads PLAYLIST_MODE from the shared "AudioActivity" preferences, defaulting to SEQUENTIAL;
	 * only when no preferences object exists does it fall back to the playlist, the service, then
	 * SEQUENTIAL. valueOf throws for a stored name that is not an enum constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences sp = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null) {
			result = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Sequential keeps the plain shuffle icon in the accent tint; shuffle recolours the icon in
	 * the primary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton icon = (ImageButton) findViewById(com.velvavo.lgusndapplroffln.R.id.indicator_shuffle);
		if (icon != null) {
			switch (mode) {
			default:
			case SEQUENTIAL:
				icon.setImageDrawable(getResources().getDrawable(
										  com.velvavo.lgusndapplroffln.R.drawable.ic_shuffle_black_24dp));
				icon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on our playlist (shuffling it when turned on) and on the service's playlist,
	 * which is shuffled only when its order differs from ours, so the same instance is not
	 * shuffled twice; then updates the icon, saves the mode and toasts any message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = mode;
			if ( (mode == Playlist.ShuffleMode.SHUFFLE)
				 && ( (playlist != null) ? !p.hasSameOrder(playlist) : true) ) {
				p.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences sp = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0) ) {
			showToast(msg);
		}
	}

	/**
	 * Same lookup as getShuffleMode for the REPEAT_MODE key, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences sp = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null) {
			result = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * OFF uses the accent tint; ONE_TRACK switches to the single-repeat icon; both ONE_TRACK and
	 * ALL_TRACKS end with the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView icon = (ImageView) findViewById(com.velvavo.lgusndapplroffln.R.id.indicator_repeat);
		if (icon != null) {
			switch (mode) {
			default:
			case OFF:
				icon.setImageDrawable(getResources().getDrawable(
										  com.velvavo.lgusndapplroffln.R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(
										  com.velvavo.lgusndapplroffln.R.drawable.ic_repeat_one_black_24dp));
				icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(
										  com.velvavo.lgusndapplroffln.R.drawable.ic_repeat_black_24dp));
				icon.setColorFilter(ThemeUtils.resolveColor(this, com.velvavo.lgusndapplroffln.R.attr.colorPrimary));
				icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and our playlist, updates the indicator, saves it and toasts
	 * any message; menu selections pass null and show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences sp = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0) ) {
			showToast(msg);
		}
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message) {
		if ( (message != null) && (message.length() > 0) ) {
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
	 * Expands the refresh item's action view to show progress, or remembers the request until
	 * onCreateOptionsMenu provides the item.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The manager receives the playlist through its static holder before the SAVE action is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.action.SAVE", null, this, Audio269474_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269474_playlist.json");
		Audio269474_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Carries the current track and playback state of the service's playlist over to a newly loaded playlist. */
	private void synchronizePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing changes; with a service but no playlist of
		// its own, the new list is simply handed over.
		if ( (audioService != null) && (newPlaylist != null) ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Callers assign the new list to the field first, so this branch is skipped only
				// when the service already holds that very instance; a different list with other
				// content leaves the service untouched.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// If the service's index does not point at its current item, the item is
					// looked up in the new list by identity, then by URI; for example, index 3
					// holding a different item than the one playing leads to indexOf on the
					// playing item.
					if ( (index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's play state is copied so the list shows playing or paused
				// correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reacts to the playlist manager: LOADED and EXPANDED swap in the new list with the saved
	 * modes and align it with the service, NOT_LOADED falls back to expansion, and an ERROR with
	 * status ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Playlist newPlaylist;
			boolean isNowPlaying = false;
			if ("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced: false when there is no service or it
				// holds a different, non-null list, true otherwise.
				if ( (audioService == null)
					 || ( (audioService.getPlaylist() != null)
						  && !audioService.getPlaylist().isSameAs(playlist) ) ) {
					isNowPlaying = false;
				}
				else {
					isNowPlaying = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				newPlaylist = Audio269474_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					synchronizePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is written back so the file matches the synchronized
					// state.
					savePlaylist();

					if (isNowPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// After a load the seek bar is refreshed and, if this list is paused in the
					// service, the time label starts blinking.
					updateSeekBar();
					if ( (audioService != null) && isCurrentPlaylistPlaying() ) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if ( (audioService == null)
					 || ( (audioService.getPlaylist() != null)
						  && !audioService.getPlaylist().isSameAs(playlist) ) ) {
					isNowPlaying = false;
				}
				else {
					isNowPlaying = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				newPlaylist = Audio269474_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					synchronizePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isNowPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Expansion, successful or not when newPlaylist is null, ends the spinner.
				stopRefreshProgress();
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269474.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status extra is not a PlaylistStatus name.
					PlaylistStatus fileStatus = PlaylistStatus.valueOf(statusString);
					switch (fileStatus) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playback broadcasts to this screen, and ignores them entirely while the service is
	 * not on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String title;
			String action = intent.getAction();

			AudioService.PlaybackState state;
			int position;
			if (isCurrentPlaylistPlaying() ) {
				if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
					intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					// Playing refreshes the bar (which restarts progressUpdater) and stops the
					// blink; Paused starts it; Stopped resets progress and clears a title other
					// than "no track"; Preparing shows the service's title and the pause button.
					state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if ( (blinker != null) && (currentTimeView != null) ) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(com.velvavo.lgusndapplroffln.R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if ( (blinker != null) && (currentTimeView != null) ) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if ( (statusText != null)
							 && !statusText.equals(getString(com.velvavo.lgusndapplroffln.R.string.no_track)) ) {
							title = "";
							setTrackTitle(title);
						}
						break;
					case Preparing:
						if (audioService != null) {
							title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						if ( (blinker != null) && (currentTimeView != null) ) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
					}
					// Every state change redraws the rows so per-row state marks follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
					// A seek position from the service moves the bar and label; it is skipped when
					// no bar is cached.
					if (seekBar != null) {
						position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String s = TimeFormatter.format(position);
						setCurrentTime(s);
					}
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes "no track"; non-empty text while the service is stopped
					// is blanked when the current status is something other than "no track".
					title = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
					if ( (title == null) || (title.length() == 0) ) {
						title = getString(com.velvavo.lgusndapplroffln.R.string.no_track);
					}
					else {
						if (audioService != null) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
								if ( (statusText != null)
									 && !statusText.equals(getString(com.velvavo.lgusndapplroffln.R.string.no_track)) ) {
									title = "";
								}
							}
						}
					}
					setTrackTitle(title);
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
					// An error message replaces the title line.
					String message = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
					if (message != null) {
						title = message;
						setTrackTitle(title);
					}
				}
			}
		}
	}

	/**
	 * Refreshes the bar and label from the service every 1000 ms and reposts itself only while
	 * playing, so it stops on its own after a pause or stop, or once onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if ((audioService != null) && (seekBar != null)) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Forwards fetched metadata to showTrackInfo and records the raw response for the error codes
	 * below in lastBadHtml, where hasNewHtml compares against it.
	 */
	static final class MetadataResultListener implements MetadataFetchTask.ResultListener {
		final Audio269474 activity;
		final AudioItem item;
		MetadataResultListener(Audio269474 activity, AudioItem item) { 
			this.activity = activity; this.item = item;
		}		
		@Override
		public final void onResult(AudioResult metadata) {
			activity.showTrackInfo(item, metadata);			
		}
		@Override
		public final void onError(String html, int resultCode) {
			// Keep the raw response for these failure codes.
			switch (resultCode) {
				case MetadataFetchTask.ERROR_HTTP:
				case MetadataFetchTask.ERROR_BAD_HTML:  
					activity.lastBadHtml = html;
					break;
			}
		}
	}

	/**
	 * Fills the dialog fields straight from file or asset info and shows dialog 2; it calls
	 * showDialog and removeDialog directly, so it has to run on the main thread. Null info blanks
	 * artist, album and year.
	 */
	static final class TrackInfoResultListener implements TrackInfoListener {
		final Audio269474 activity;
		final AudioItem item;
		TrackInfoResultListener(Audio269474 activity, AudioItem item) { 
			this.activity = activity; this.item = item;
		}
	
		@Override
		public final void onTrackInfo(AudioResult info) {
			activity.removeDialog(3);
			activity.trackInfoTask = null;
			activity.trackInfoTitle = item.title;
			if (info != null) {
				activity.trackInfoArtist = info.artist;
				activity.trackInfoAlbum = info.album;
				activity.trackInfoYear = info.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.trackInfoItem = null;
			activity.showDialog(2);
		}
	}

	/**
	 * Shows dialog 2 with only the item's title and description, the other sections blanked.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {
		final Audio269474 activity;
		final AudioItem item;
		ShowTrackInfoRunnable(Audio269474 activity, AudioItem item) { 
			this.activity = activity; this.item = item;
		}
	
		@Override
		public final void run() {
			activity.removeDialog(3);
			activity.trackInfoTask = null;
			// Here the pending item is cleared before the fields are set; TrackInfoResultListener
			// clears it after.
			activity.trackInfoItem = null;
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

}
