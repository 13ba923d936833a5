/*
 * Drives one audio-player screen: it builds or loads the playlist, shows it in a RecyclerView, and
 * forwards play, pause, stop, seek, skip, shuffle and repeat requests to AudioService as intents,
 * while reading player state back through a bound AudioService reference. Updates come back
 * through broadcast receivers registered in onStart and unregistered in onStop. Service state and
 * position broadcasts refresh the seek bar, title and play/pause buttons, and playlist-manager
 * broadcasts swap in a loaded or expanded playlist. A second bound AudioCacheService backs the
 * download, delete and progress actions of the item context menu, and a background task brings
 * each item's cache state in line. Track details are fetched asynchronously behind a progress
 * dialog and shown in an info dialog whose fields survive recreation through the saved instance
 * state.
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

import com.velvavo.lgusndapplroffln.AudioService.PlaybackState;
import com.velvavo.lgusndapplroffln.Playlist.AdvanceReason;
import com.velvavo.lgusndapplroffln.Playlist.RepeatMode;
import com.velvavo.lgusndapplroffln.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as the item-click and context-menu
 * listener that setupPlaylistAdapter hands to PlaylistAdapter.
 */
public class Audio269547 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Track-info dialog contents: filled by showTrackInfo or by the file and asset result
	 * handlers, read by onPrepareDialog for dialog 2, and carried across recreation through
	 * onSaveInstanceState and onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog's scroll view; reset to 0 for each new track and
	 * captured in onSaveInstanceState only while the dialog is showing.
	 */
	int trackInfoScrollY;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; the Stopped and
	 * now-playing handlers compare it with the no_track string to decide whether to blank the
	 * title.
	 */
	private String statusText;
	/**
	 * When true, the next setupPlaylistAdapter call or service connection starts track 0 and
	 * clears the flag; onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Computed from the track type and file arrays; when true the playlist goes through the
	 * playlist manager's load, save and expand cycle instead of being built directly in onCreate.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; restored from the saved state so
	 * a recreated screen shows the same menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner start that came before the refresh menu item existed; onCreateOptionsMenu
	 * replays it once the item is found.
	 */
	private boolean refreshSpinnerActive;
	/**
	 * True while dialog 2 is meant to show; cleared by the dialog's OK and cancel listeners and
	 * saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose details dialog 3 is fetching; a non-null value after a restore means a fetch was
	 * interrupted, which onCreate counts as currentlyPlaying.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri for which isNewHtml returns false, so onPrepareDialog skips the metadata fetch for that
	 * live stream and shows an empty result at once.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	protected RecyclerView playlistRecycler;
	protected LinearLayoutManager playlistLayoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheSession cacheClient;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private static boolean sRetainedFlag = true;
	/**
	 * Shared by every instance; isParentReachable passes it this activity and the string
	 * "material".
	 */
	private static ParentChecker sParentHelper = new ParentChecker();
	/**
	 * -1 marks the label resource as not yet looked up; onCreate resolves it once, and the share
	 * paths use it for the app-name fallback.
	 */
	int appLabelRes = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a permission
	 * answer; -1 in either means nothing is pending, and the permission callbacks and dialog
	 * dismissals reset both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionPosition = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType podcastPreferenceMode = PlayerType.STREAM;
	/**
	 * Single Toast reused by showMessage, so a new message replaces the text of the same toast
	 * instead of creating another.
	 */
	private Toast toast = null;
	/**
	 * Tint colours for the controls; applyColorTheme sets both from the theme, and the mode icons
	 * use primaryColor for an active mode and secondaryColor for an inactive one.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is set by onServiceConnected, while serviceBindRequested is set as soon as
	 * bindService is called, so onStart doesn't bind again while a connection is still pending.
	 * onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	private boolean serviceBindRequested = false;
	/**
	 * Reconciliation task started when the cache service connects; onStop cancels it.
	 */
	private PlaybackCacheTask cacheStatusTask;
	/**
	 * Feature switches checked both when the context menu is built and again when an entry is
	 * chosen; shareMenuVisible decides whether the toolbar share item stays.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Phase of the elapsed-time blink: the BlinkTask runnable shows the view when true, hides it
	 * when false, then flips it.
	 */
	private boolean blinkOn = false;
	private int toolbarSwatchColor;
	/**
	 * Refresh action item from the options menu, or null when the menu has none; the spinner
	 * helpers expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from the track-info
	 * callbacks run on the UI thread where dialogs may be touched.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Listens for the audio service's state, position, now-playing text and error broadcasts,
	 * using the filter built in onStart.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every update is skipped unless isPlaylistCurrent holds, so playback of another list by
		 * the same service leaves this screen unchanged.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();

			if (isPlaylistCurrent()) {
				if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(intentAction)) {
					String stateName =
							intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
					intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the name of a PlaybackState constant; valueOf throws
					// for a missing or unknown name.
					PlaybackState state = PlaybackState.valueOf(stateName);
					switch (state) {
						// Preparing shows the pause button and resets progress to 0:00 before the
						// new track reports a position.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseVisibility(true);
							// The blink is stopped and the view forced visible, so the elapsed
							// time isn't left hidden when the blink stopped on its off phase.
							if (BlinkTask != null && timeCurrentView != null) {
								BlinkTask.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseVisibility(true);
							if (BlinkTask != null && timeCurrentView != null) {
								BlinkTask.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused brings back the play button and blinks the elapsed time until a
						// later state stops the blink.
						case Paused:
							updatePlayPauseVisibility(false);
							if (BlinkTask != null) {
								BlinkTask.start();
							}
							break;
						case Stopped:
							// onStop drops the seekBar reference, so a Stopped broadcast after a
							// restart looks the view up again before resetting it.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");
							updatePlayPauseVisibility(false);
							if (BlinkTask != null && timeCurrentView != null) {
								BlinkTask.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							// The title is blanked on stop unless it already shows the no_track
							// text, which then stays visible.
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// Rows are rebound on every state change so each one can redraw its playback
					// marker.
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED"
						.equals(intentAction)) {

					// The position is in the same units as the seek bar's maximum, which
					// updateSeekBar sets from getDuration.
					if (seekBar != null) {
						int position = intent.getIntExtra(
								"com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}

				} else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(intentAction)) {
					String metadataTitle = intent.getStringExtra(
							"com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");

					// Empty or missing text becomes no_track. Non-empty text arriving while the
					// service is stopped is replaced by an empty title unless the current title is
					// no_track: with title "Song A", state Stopped and new text "Song B", the
					// title becomes blank.
					if (metadataTitle == null || metadataTitle.length() == 0) {
						metadataTitle = getString(R.string.no_track);
					} else if (audioService != null && audioService
							.getPlaybackState() == PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText
								.equals(getString(R.string.no_track))) {
							metadataTitle = "";
						}
					}
					setTrackTitle(metadataTitle);

				} else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(intentAction)) {
					String errorMessage = intent.getStringExtra(
							"com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");

					// Only a non-null message replaces the title; an error broadcast without one
					// leaves it unchanged.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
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
	 * Reacts to the playlist manager's broadcasts by swapping the manager's current playlist into
	 * this activity or by adjusting the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if ("com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(intentAction)) {
				// Decided before the playlist field is replaced: the service counts as playing
				// this list when it has no playlist, or one equivalent to the old field.
				boolean audioIsPlaying = audioService != null && (
						audioService.getPlaylist() == null
								|| audioService
								.getPlaylist().isSameAs(playlist));
				// The modes stored in preferences are copied onto the loaded list, so the user's
				// last choice overrides whatever the list carried.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist temp =
						Audio269547_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before the adapter is rebuilt, so the new list
					// already carries the service's current index and state when the rows are
					// bound.
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back through the manager's SAVE action with the
					// modes just applied.
					savePlaylistFile();
					if (audioIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Re-checked after the swap: if the service is paused on this list, the
					// elapsed time starts blinking as after a Paused broadcast.
					if (audioService != null && isPlaylistCurrent()) {
						if (audioService.getPlaybackState()
								== PlaybackState.Paused) {
							if (BlinkTask != null) {
								BlinkTask.start();
							}
						}
					}
				}

			} else if ("com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(intentAction)) {
				// A list that could not be loaded from file is rebuilt from the resource arrays by
				// expansion; the result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();

			} else if ("com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(intentAction)) {
				// Same swap as PLAYLIST_LOADED without the save and the blink check; the spinner
				// stops even when the manager has no current playlist.
				boolean audioIsPlaying = audioService != null && (
						audioService.getPlaylist() == null
								|| audioService
								.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist temp =
						Audio269547_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (audioIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.broadcast.ERROR"
					.equals(intentAction)) {
				String statusCode = intent.getStringExtra(
						"com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");

				// STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING stops the
				// refresh spinner, and other statuses change nothing here.
				if (statusCode != null) {
					PlaylistStatus status =
							PlaylistStatus
									.valueOf(statusCode);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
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

			String intentAction = intent.getAction();

			if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET"
					.equals(intentAction)) {
			} else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR"
					.equals(intentAction)) {
			}
		}
	}

	// Hands the given playlist to the service, carrying over the service's current track and state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service reference or a new list. When the service holds no
		// list, the new list is handed over unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// If the service's list is neither the activity's list object nor equivalent to
				// the new list, the method returns and the service keeps its own list.
				if (!serviceList.isSameInstance(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					// The service's list index is trusted only when it points at the item the
					// service reports as current; otherwise that item is looked up in the new
					// list, first with indexOf and then by uri. Service item at index 4 of its
					// list, same uri at index 2 of the new list, gives current index 2.
					int currentPlaylistItem = serviceList.getCurrentIndex();
					if (currentPlaylistItem == -1
							|| !AudioItem.areSame(serviceList.getItem(currentPlaylistItem),
							audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentPlaylistItem = newPlaylist.indexOf(serviceItem);
							if (currentPlaylistItem == -1) {
								currentPlaylistItem = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							currentPlaylistItem = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index in
					// place.
					if (newPlaylist.isValidIndex(currentPlaylistItem)) {
						newPlaylist.setCurrentIndex(currentPlaylistItem);
					}
				}
				// The service's playback state is copied so the new list's rows show the same
				// state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// startIndex is reset to 0 after the hand-over, as at every other setPlaylist call in
			// this class.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * fileIndex is an adapter position; the activity's list moves to it first, so the selection
	 * changes even when no service is bound.
	 */
	private void playTrack(int fileIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(fileIndex);
		}
		RecyclerView recyclerView = playlistRecycler;
		PlaylistAdapter playlistAdapter =
				(PlaylistAdapter) recyclerView
						.getAdapter();
		AudioItem selectedItem =
				(playlistAdapter != null ? playlistAdapter.getItem(fileIndex)
						: null);

		// Without an adapter item or a service reference, nothing is sent to the service.
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// Auto-play is turned off, and the play intent carries the chosen index in
				// TRACK_INDEX, delivered through startService.
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), (Uri) null,
						this, audioService.getClass());
				intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", fileIndex);
				startService(intent);
				// Dropping the cached title view makes the next updateSeekBar call fill the title
				// from the service's now-playing text.
				trackTitleView = null;

				// If the binding isn't up yet, the same intent is used to bind, and
				// onServiceConnected then refreshes the seek bar.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection,
							BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Receives the AudioService instance through the ServiceBinder's serviceRef and reconciles the
	 * service's playlist with the activity's.
	 */
	private ServiceConnection audioServiceConnection =
			new ServiceConnection() {
				@Override
				public final void onServiceConnected(
						ComponentName className, IBinder service) {
					audioService =
							(AudioService) ((ServiceBinder) service)
									.serviceRef.get();
					serviceBound = true;

					// The seek bar and blink are set up first, from whatever the service is doing
					// at the moment of connection.
					updateSeekBar();
					if (audioService
							.getPlaybackState() == PlaybackState.Paused) {
						if (BlinkTask != null) {
							BlinkTask.start();
						}
					}
					// Three outcomes: an empty service list receives the activity's list; an
					// equivalent list replaces the activity's field so both share one object, and
					// the adapter is pointed at it; a different list is left alone.
					if (playlist != null && audioService != null) {
						Playlist newList = audioService.getPlaylist();
						if (newList == null
								|| newList.size() == 0) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
						} else if (playlist
								.isSameAs(newList)) {
							playlist = newList;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							RecyclerView recyclerView = playlistRecycler;
							PlaylistAdapter playlistAdapter =
									(PlaylistAdapter) recyclerView
											.getAdapter();

							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(newList);
							}
						}
						// A refresh that was waiting for the service starts track 0 now.
						if (refreshPending) {
							playTrack(0);
							refreshPending = false;
						}
					}
					// Icons are refreshed from the stored modes, which getShuffleMode and
					// getRepeatMode read from preferences first.
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
				}

				@Override
				public final void onServiceDisconnected(
						ComponentName name) {
					// Only the flag is cleared; audioService keeps its last reference until
					// onDestroy.
					serviceBound = false;
				}
			};

	/**
	 * Connection to AudioCacheService; on connect it selects the cache data file and then starts
	 * the reconciliation task.
	 */
	private ServiceConnection ServiceBinding = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) service)
					.serviceRef.get();
			cacheServiceBound = true;
			// The cache file is selected before the task starts, so the task's hasItem and getItem
			// lookups go to that cache.
			audioCacheService.selectCache("Audio269547_cache.dat");
			// Brings the cache states of the playlist's items in line with the loaded index.
			cacheStatusTask = new PlaybackCacheTask();
			// The task reads the activity's fields through this reference, so it must be set
			// before execute.
			cacheStatusTask.activity = Audio269547.this;
			cacheStatusTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag and cacheClient are cleared; audioCacheService keeps its reference, so
			// later null checks still see it as present.
			cacheServiceBound = false;
			cacheClient = null;
		}
	};

	/**
	 * Each tick toggles the elapsed-time view between visible and invisible; the Paused paths
	 * start the timer, while Preparing, Playing, Stopped and onDestroy stop it.
	 */
	private BlinkTimer BlinkTask = new BlinkTimer(new Runnable() {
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
	 * Self-rescheduling poll: each run copies the service position to the seek bar and time label,
	 * and posts itself again after 1000 ms only while the service is playing, so the loop ends by
	 * itself on pause or stop.
	 */
	private Runnable seekUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// -1 means no position is known, and the label then shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(
								TimeFormatter
										.format(
												position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}

					if (audioService
							.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item: its title, up to three details in parentheses, then the
	 * uri for remote items; the first detail comes from the year field. Title "Radio X", year
	 * "1999", artist "Ann", no album and remote uri "u" give "Radio X (1999, Ann) u". Without a
	 * title only the uri is used, and with neither the name is empty.
	 */
	private String getListeningText(AudioItem item) {

		String stationName;

		if (item != null && item.title != null
				&& item.title.length() > 0) {
			stationName = item.title;
			String songTitle = item.year;
			String songArtist = item.artist;
			String songAlbum = item.album;
			boolean haveTitle =
					(songTitle != null && songTitle.length() > 0);
			boolean haveArtist =
					(songArtist != null && songArtist.length() > 0);
			boolean haveAlbum =
					(songAlbum != null && songAlbum.length() > 0);

			if (haveTitle || haveArtist || haveAlbum) {
				stationName += " (";
				if (haveTitle) {
					stationName += songTitle;
					if (haveArtist) {
						stationName += ", " + songArtist;
					}
					if (haveAlbum) {
						stationName += ", " + songAlbum;
					}
				} else if (haveArtist) {
					stationName += songArtist;
					if (haveAlbum) {
						stationName += ", " + songAlbum;
					}
				} else if (haveAlbum) {
					stationName += songAlbum;
				}
				stationName += ")";
			}
			if (item.isRemote()) {
				if (stationName.length() > 0) {
					stationName += " ";
				}
				stationName += item.uri;
			}
		} else if (item != null && item.uri != null
				&& item.uri.length() > 0) {
			stationName = item.uri;
		} else {
			stationName = "";
		}

		// The name is wrapped in the listening_to format string in every case.
		return getString(R.string.listening_to, stationName);
	}

	/**
	 * type is 1, 2 or 3 and doubles as the permission request code, which
	 * onRequestPermissionsResult maps back to a sound type; the pair is stored first so that
	 * callback can find the index.
	 */
	private void assignSoundWithPermission(int type, int fileIndex) {

		pendingPermissionRequest = type;
		pendingPermissionPosition = fileIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			// Permission already held: the sound is set at once and the pending pair is cleared.
			switch (type) {
				case 1:
					setAsSound(fileIndex,
							RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(fileIndex,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(fileIndex,
							RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionPosition = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// When a rationale should be shown, the request goes through a Yes/No dialog; Yes
			// requests the permission with the pending type as request code, while No or a cancel
			// drops the pending pair.
			showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio269547.this,
													new String[]{
															Manifest.permission.WRITE_EXTERNAL_STORAGE},
													pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingPermissionPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingPermissionPosition = -1;
						}
					}
			);
		} else {
			// Otherwise the permission is requested directly, and the pending pair stays set until
			// onRequestPermissionsResult.
			ActivityCompat
					.requestPermissions(this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							type);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even if the view cannot be found, so the saved state and the stop
		// logic still see the latest title.
		this.statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeCurrent(String elapsedTime) {

		// Views are looked up lazily and cached; onStop clears trackTitleView and seekBar but not
		// the time views.
		if (timeCurrentView == null) {
			timeCurrentView =
					(TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(elapsedTime);
		}
	}

	private void setTimeTotal(String totalTime) {

		if (timeTotalView == null) {
			timeTotalView =
					(TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the playlist manager service. The
	 * manager's current playlist is first replaced by one built here without adding tracks,
	 * carrying this screen's id, modes and class name; the arrays travel as resource ids, and the
	 * answer arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {

		Intent intent =
				new Intent("com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.action"
						+ ".EXPAND",
						null, getApplicationContext(),
						Audio269547_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio269547/playlist_752433_544913_269547";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();

		// Set before startService, since the intent carries only resource ids, a file name and a
		// flag, while the playlist header is placed through setCurrentPlaylist.
		Audio269547_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio269547_track_files);

		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio269547_track_titles);

		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio269547_track_descriptions);

		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio269547_track_types);

		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
				"Audio269547_playlist.json");
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshSpinner();
	}

	/**
	 * The adapter is created once with this activity as click and context-menu listener; later
	 * calls only swap in the current playlist. The scroll position that savePreferences stored
	 * under listIndex is restored each time.
	 */
	private void setupPlaylistAdapter() {
		if (playlistRecycler != null) {
			if (playlistRecycler
					.getAdapter() == null) {
				PlaylistAdapter playlistAdapter =
						new PlaylistAdapter(this, this, this, playlist,
								R.layout.audio_list_row_audio269547);
				playlistRecycler
						.setAdapter(playlistAdapter);
			} else {
				RecyclerView recyclerView = playlistRecycler;
				PlaylistAdapter playlistAdapter =
						(PlaylistAdapter) recyclerView
								.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (playlistLayoutManager != null) {
					playlistLayoutManager.scrollToPosition(listIndex);
				}
			}
			// A waiting refresh starts track 0 only when the service is stopped, or paused on
			// another list, so a track paused on this list isn't replaced.
			if (refreshPending && playlist != null
					&& audioService != null) {
				boolean isPlaylistCurrent = playlist
						.isSameAs(audioService.getPlaylist());
				if (
						audioService.isStopped() || (
								audioService.isPaused() && !isPlaylistCurrent)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		AudioItem item;
		if (playlist != null
				&& playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
			// The info entry needs an item; with a null item the generic header is used and the
			// sound and share entries are still offered.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, checked by hasPhoneService.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative positions are ignored.
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager manager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE rules it
		// out.
		return (manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void updateShuffleIcon(ShuffleMode shuffleMode) {

		ImageButton indicator =
				(ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			// The default label shares the SEQUENTIAL branch, so any other mode gets the plain
			// icon in secondaryColor; SHUFFLE keeps the current drawable and only tints it with
			// primaryColor.
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					indicator.setImageDrawable(
							getResources()
									.getDrawable(
											R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(
							secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView indicator =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// OFF and unknown modes show the plain repeat icon in secondaryColor, ONE_TRACK swaps
			// in the repeat-one drawable, and both active modes end tinted with primaryColor.
			switch (repeatMode) {
				default:
				case OFF:
					indicator.setImageDrawable(
							getResources()
									.getDrawable(
											R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources()
							.getDrawable(
									R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(
							getResources()
									.getDrawable(
											R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(
							ThemeUtils.resolveColor(this,
									R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, an item at the index, not a live
	 * stream, and telephony for ringtones; each failure ends in a long toast. If all pass, the
	 * item, folder and type go to SetRingtoneService, whose result broadcasts reach
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int fileIndex, int type) {

		if (Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item =
						(playlist.isValidIndex(fileIndex) ? playlist
								.getItem(fileIndex) : null);

				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() &&
							(type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string
								.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string
									.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String soundTypeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName =
						getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName =
						getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName =
						getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundTypeName;
	}

	/**
	 * The intent carries only the file name; the playlist itself is set as the manager's current
	 * playlist just before the service starts.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.action"
				+ ".SAVE",
				null, this, Audio269547_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
				"Audio269547_playlist.json");
		Audio269547_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private static String getEventName() {
		// Returns "audio_event": the lower-cased type followed by the suffix.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio269547_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before Android 6.0 writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	@Override
	protected boolean isParentReachable() {
		return sParentHelper.isReachable(this,
				"material");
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen launched by requestWriteSettingsPermission. If
		// access is now granted, the stored sound request is retried, which may go on to ask for
		// storage permission; otherwise the pending pair is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
					assignSoundWithPermission(pendingPermissionRequest, pendingPermissionPosition);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the pending pair, then asks through a Yes/No dialog before opening the system
	 * write-settings screen for this package; the answer returns through onActivityResult with
	 * code 50.
	 */
	private void requestWriteSettingsPermission(int type, int fileIndex) {

		pendingPermissionRequest = type;
		pendingPermissionPosition = fileIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionPosition = -1;
					}
				}
		);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id is the playlist index set by onCreateItemContextMenu and the group id is the
		// action. Handled groups return true even when a guard stops the action; other groups and
		// index -1 go to the superclass.
		int index = item.getItemId();
		AudioItem selectedItem = null;
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneAllowed) {
						// Sound entries need system-settings write access first; without it the
						// request detours through the write-settings screen and resumes in
						// onActivityResult.
						if (canWriteSettings()) {
							assignSoundWithPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					handled = true;
					break;
				case 2:
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							assignSoundWithPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					handled = true;
					break;
				case 3:
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							assignSoundWithPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					handled = true;
					break;
				case 6:
					if (playlist != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							selectedItem.type.isLive();
							pendingTrackInfoItem = selectedItem;
							// Dialog 3 is the progress dialog; onPrepareDialog starts the fetch
							// for pendingTrackInfoItem.
							showDialog(3);
						}
					}
					handled = true;
					break;
				case 4:
					if (shareAllowed) {
						Intent sharingIntent = null;
						String subject = null;
						if (playlist != null) {
							selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								subject = getListeningText(selectedItem);
								// If the listening text comes back empty, the app name is shared
								// instead.
								if (subject.length() == 0) {
									subject =
											getString(R.string.listening_to,
													AppInfo.getAppName(this, appLabelRes));
								}
								sharingIntent =
										new Intent(android.content.Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
										subject);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG)
									.show();
						}
						if (sharingIntent != null) {
							startActivity(sharingIntent);
						}
					}
					handled = true;
					break;
				// Groups 11 and 12 both download downloadable, non-live items, 11 with auto-play
				// and 12 without; with the cache service bound the call is direct, otherwise a
				// DOWNLOAD intent carrying FROM_URI and AUTOPLAY starts it.
				case 11:
					if (playlist != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (selectedItem.isDownloadable()
									&& !selectedItem.type
									.isLive()) {
								if (
										audioCacheService
												!= null) {
									audioCacheService.download(
											selectedItem.uri, false, true);
								} else {
									Intent intent = new Intent(
											"com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService
													.class);
									intent.putExtra(
											"com.velvavo.lgusndapplroffln.extra.FROM_URI",
											selectedItem.uri);
									intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY",
											true);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					handled = true;
					break;
				case 12:
					if (playlist != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (selectedItem.isDownloadable()
									&& !selectedItem.type
									.isLive()) {
								if (
										audioCacheService
												!= null) {
									audioCacheService.download(
											selectedItem.uri, false, false);
								} else {
									Intent intent = new Intent(
											"com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService
													.class);
									intent.putExtra(
											"com.velvavo.lgusndapplroffln.extra.FROM_URI",
											selectedItem.uri);
									intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY",
											false);
									startService(intent);
								}
							}
						}
					}
					handled = true;
					break;
				case 13:
					// Cancelling needs a bound cache service; no intent is sent without one.
					if (playlist != null && audioCacheService != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							audioCacheService
									.cancelDownload(selectedItem.uri);
						}
					}
					handled = true;
					break;
				// Groups 14 and 15 both play the track at the index.
				case 14:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 19:
					// Delete goes through the bound cache service when present, otherwise through
					// a DELETE intent carrying the uri.
					if (playlist != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem == null) {
						} else if (audioCacheService
								!= null) {
							audioCacheService.deleteCachedFile(
									selectedItem.uri);
						} else {
							Intent intent = new Intent(
									"com.velvavo.lgusndapplroffln.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.velvavo.lgusndapplroffln.extra.FROM_URI",
									selectedItem.uri);
							startService(intent);
						}
					}
					handled = true;
					break;
				case 16:
					// Pause (16) and stop (17) act only on the track the service is playing from
					// this list; any other index is ignored.
					if (audioService != null
							&& playlist != null) {
						boolean playedCurrentTrack =
								playlist.isSameAs(
										audioService.getPlaylist())
										&& playlist.isCurrentIndex(index);

						if (playedCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case 17:
					if (audioService != null
							&& playlist != null) {
						boolean playedCurrentTrack =
								playlist.isSameAs(
										audioService.getPlaylist())
										&& playlist.isCurrentIndex(index);

						if (playedCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case 18:
					// Restart (18): for the current track it seeks to 0 and clears the cached
					// progress; for any other track only the cached progress is cleared, and only
					// with a bound cache service. Rows are rebound when something changed.
					if (audioService != null
							&& playlist != null) {
						boolean needUpdate = false;
						boolean playedCurrentTrack =
								playlist.isSameAs(
										audioService.getPlaylist())
										&& playlist.isCurrentIndex(index);

						if (playedCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getUri(index), 0);
							}
							needUpdate = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(index), 0);
							needUpdate = true;
						}
						if (needUpdate) {
							RecyclerView.Adapter adapter =
									playlistRecycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	private boolean isPlaylistCurrent() {
		// True only with a service, a playlist, and the service's list equivalent to it by
		// isSameAs.
		return (audioService != null) &&
				(playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean hasCachedFile(String uri) {
		// A cached file counts only if the cache service is bound, the uri is non-empty and a file
		// exists at the path the service gives for it.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop drops it. It stays disabled
		// unless this list is the service's. With a track loaded, max becomes the duration, both
		// time labels are filled (0:00 for -1 values), and seekUpdater starts if playing; without
		// a track progress goes to 0.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlaylistCurrent()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position =
							audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(
								TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration =
							audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					} else {
						setTimeTotal("0:00");
					}
					if (audioService
							.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this list is the service's; the time label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							public void onStartTrackingTouch(
									SeekBar seekBar) {

							}

							public void onStopTrackingTouch(
									SeekBar seekBar) {
							}

							public void onProgressChanged(
									SeekBar seekBar, int progress,
									boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlaylistCurrent()) {
										audioService.seekTo(progress);
									}
									setTimeCurrent(
											TimeFormatter.format(progress));
								}
							}
						}
				);

				updatePlayPauseVisibility(
						audioService.isPlaying());
			}
		}
	}

	private void updatePlayPauseVisibility(boolean isPlaying) {
		// The pause button shows only while playing this list, and the play button always gets the
		// opposite visibility.
		boolean showPause =
				(isPlaying && isPlaylistCurrent());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {

		// Both buttons share one listener, which tells them apart by its which argument;
		// dismissing without a button calls the cancel listener instead.
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.yes, clickListener)
						.setNegativeButton(android.R.string.no, clickListener)
						.setOnCancelListener(cancelListener);

		android.support.v7.app.AlertDialog dialog = builder.create();

		dialog.show();
	}

	@Override
	public void onClick(View v) {

		if (v != null) {
			int id = v.getId();
			// Play hands the activity's list to the service and plays its current index, or index
			// 0 without a list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE",
							0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is on this list it steps tracks itself; otherwise only the
				// activity's list cursor moves and the rows are redrawn, with no playback started.
				if (isPlaylistCurrent()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView recyclerView = playlistRecycler;
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistCurrent()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView recyclerView = playlistRecycler;
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF; each change shows a toast.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode,
							getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatMode = RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = RepeatMode.OFF;
						setRepeatMode(repeatMode,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String message) {

		// Applies the mode to the activity's list and to the service's list, stores it under
		// PLAYLIST_MODE, updates the icon, and shows the message when it is non-empty.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList =
				(audioService != null ? audioService.getPlaylist()
						: null);
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			// The service's list is shuffled only when its order differs from the activity's, so a
			// list already in the same order, such as the same object just shuffled above, isn't
			// shuffled a second time.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !serviceList
						.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	private void applyColorTheme(int themeColor) {
		// -1 asks for the toolbar theme's primary text colour; any other value is used directly.
		// secondaryColor is derived from primaryColor through the same theme when one resolves,
		// and otherwise equals it. Transport buttons and time texts get primaryColor, the mode
		// indicators secondaryColor.
		if (themeColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				int currentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
				primaryColor = currentColor;
			}
		} else {
			primaryColor = themeColor;
		}

		secondaryColor = primaryColor;
		int theme =
				ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor =
					ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme),
							primaryColor);
		}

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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Inflates the music controls and wires the buttons and list, restores saved fields, then
		// either waits on a running manager job, starts a file load for expandable lists, or
		// builds a fixed list straight from the resource arrays.
		super.onCreate(savedInstanceState);

		setToolbarTitle(
				R.string.Audio269547_activity_title);

		// The stub is inflated at once, and it is hidden if inflation returns nothing.
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			musicStub.setInflatedId(View.NO_ID);
			View musicInflated = musicStub.inflate();
			if (musicInflated == null) {
				musicStub.setVisibility(View.GONE);
			}
		}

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
		ImageButton button =
				(ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
		playlistRecycler.setHasFixedSize(true);

		playlistLayoutManager = new LinearLayoutManager(this);
		playlistRecycler.setLayoutManager(playlistLayoutManager);

		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getLabelResource(this);
		}

		boolean currentlyPlaying = false;

		// Saved-state restore; a non-null pending info item marks currentlyPlaying, which later
		// forces a zero load age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				currentlyPlaying = true;
			}
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState
					.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;
		// While the manager is already loading or expanding, no new load starts; a fresh launch
		// still computes whether the list is expandable, and the spinner is shown only for
		// expansion.
		if (Audio269547_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array
								.Audio269547_track_types, R.array.Audio269547_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio269547_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
			playlistExpandable =
					Playlist.isExpandable(this, R.array
							.Audio269547_track_types, R.array.Audio269547_track_files);
			if (playlistExpandable) {
				// Expandable lists load from file with a maximum age of 86,400,000 ms (24 hours),
				// or 0 when the info dialog was showing or an info fetch was pending.
				long maxAge = (showingTrackInfo || currentlyPlaying ?
						0L : 86400000L);
				needRefreshAction = true;
				startPlaylistLoad(maxAge);
			} else {
				// A non-expandable list is built here from the four resource arrays with the
				// stored modes and bound to the adapter at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio269547/playlist_752433_544913_269547";
				Playlist.PlaylistExpander loaded =
						expander.addTracks(this, R.array
										.Audio269547_track_files,
								R.array.Audio269547_track_titles,
								R.array.Audio269547_track_descriptions,
								R.array.Audio269547_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = this.getClass().getName();
				playlist = loaded.build();
				setupPlaylistAdapter();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.attach(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm =
				(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		ProgressDialog dialog;

		// Dialog 2 shows track details, and its view is kept in trackInfoView for onPrepareDialog
		// to fill. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch and
		// removes the dialog, so the next request builds a fresh one.
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this)
								.setCancelable(true)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								});

				android.support.v7.app.AlertDialog alertDialog =
						builder.create();
				return alertDialog;
			}
			case 3: {
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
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
				return super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2: the title falls back to track_has_no_title, and each of artist, album, year,
		// stream stats and description is shown with its heading and divider only when non-empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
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
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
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
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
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
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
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
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll offset is applied in a post so it runs after the
							// description has been laid out.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
		} else if (id == 3) {
			// Dialog 3 starts the fetch. Live items use MetadataFetchTask unless their uri equals
			// lastBadHtml, in which case an empty result is shown at once; other items read tags
			// with AssetInfoTask or FileInfoTask.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataFetchTask metadataTask = new MetadataFetchTask(
								new MetadataFetchTask.ResultListener() {
									@Override
									public void onResult(AudioResult result) {
										showTrackInfo(item, result);
									}

									@Override
									public void onError(String html, int code) {
									}
								});
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, AudioResult.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					// Result handler for file and asset reads; it clears the fetch state at once
					// and then updates the fields and dialogs through mainHandler.
					TrackInfoListener resultHandler = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final AudioResult info) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										// A file that can't be read gives null info: the item's own title, no tags.
										trackInfoTitle = (info != null && info.getSongTitle().length() > 0)
												? info.getSongTitle() : item.title;
										trackInfoArtist = (info != null ? info.artist : "");
										trackInfoAlbum = (info != null ? info.album : "");
										trackInfoYear = (info != null ? info.year : "");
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
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
						trackInfoTask = assetTask;
						try {
							String assetName, assetFolder;
							// Asset uris are opened relative to the playlist folder when one is
							// set: folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
							assetName = item.uri;
							assetFolder = playlist != null ? playlist.folder : null;

							if (assetFolder != null && !"".equals(assetFolder)) {
								assetName = assetFolder + "/" + assetName;
							}

							assetTask.execute(new AssetFileDescriptor[]{
									getAssets().openFd(assetName)});

						} catch (IOException e) {
							// An asset that can't be opened still shows the info dialog, with the
							// item's title and no tags.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(resultHandler);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without a pending item, for example after a cancel, only the progress dialog is
				// removed.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	private boolean isNewHtml(String url) {
		// True for any non-null url other than the last one recorded by the metadata error
		// handler.
		return (url != null && !url.equals(lastBadHtml));
	}

	void showTrackInfo(final AudioItem item, final AudioResult result) {
		// Clears the fetch state at once, then on the UI thread removes dialog 3, fills the info
		// fields and shows dialog 2. A result that is non-null and not the reference returned by
		// AudioResult.empty() appends the song title after a blank line and builds the stream
		// block: online or offline from status, then current and unique listeners, peak, maximum
		// and bitrate, one per line.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					if (result != null && result != AudioResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator
									+ result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = (result.status != 0 ?
								getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
								result.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
								result.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
								result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String message) {

		// Applied to the service and the activity's list, then stored under REPEAT_MODE for
		// getRepeatMode to read.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	private void showMessage(String message) {
		// Null or empty messages show nothing.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the action bar or removed; refresh is kept only when
		// needRefreshAction is set, and a spinner start requested earlier is replayed now that the
		// item exists.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerActive) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The method returns handled or the superclass's answer; the shuffle items set handled to
		// false, so the superclass also sees them after the mode changes.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(
						this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on:
				handled = false;
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				handled = false;
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_single:
				handled = false;
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				handled = false;
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				handled = false;
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				// Refresh saves the list position and state before re-expanding.
				handled = true;
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				// Share text prefers the service's now-playing text, plus the uri for a remote
				// item, then the activity's current item, and finally the app name.
				handled = true;
				String statusMessage = "";
				AudioItem audioItem;
				if (audioService != null && audioService.hasTrack()) {
					String trackText = audioService.getNowPlayingText();
					if (trackText != null && trackText.length() > 0
							&& !trackText.equals(getString(R.string.no_track))) {
						statusMessage = getString(R.string.listening_to, trackText);
					}
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (statusMessage.length() > 0) {
							statusMessage += " ";
						}
						statusMessage += audioItem.uri;
					}
				} else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					statusMessage =
							getListeningText(playlist.getCurrentItem());
				}
				if (statusMessage.length() == 0) {
					statusMessage = getString(R.string.listening_to,
							AppInfo.getAppName(this, appLabelRes));
				}
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						statusMessage);
				startActivity(sharingIntent);
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private void startRefreshSpinner() {
		// Without a menu item yet, the request is kept in refreshSpinnerActive for
		// onCreateOptionsMenu to replay.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinnerActive = false;
		} else {
			refreshSpinnerActive = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinnerActive = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		ShuffleMode shuffleMode;
		RepeatMode repeatMode;
		// Checks the submenu entry matching each stored mode; an unknown repeat mode checks Off.
		MenuItem item =
				menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				shuffleMode = getShuffleMode();
				int menuItemId;
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				} else {
					menuItemId = R.id.shuffle_mode_on;
				}
				item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				repeatMode = getRepeatMode();
				int menuItemId;
				switch (repeatMode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private ShuffleMode getShuffleMode() {

		ShuffleMode shuffleMode = null;

		// The stored name wins, defaulting to SEQUENTIAL when nothing is stored, and valueOf
		// throws for an unknown stored name; the list or service is consulted only when no
		// preferences object is returned.
		SharedPreferences prefs = getSharedPreferences(
				"com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			shuffleMode =
					ShuffleMode.valueOf(
							prefs.getString("PLAYLIST_MODE",
									ShuffleMode.SEQUENTIAL.name()));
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

	private RepeatMode getRepeatMode() {

		RepeatMode repeatMode = null;

		// Same lookup as getShuffleMode, under REPEAT_MODE with OFF as the default.
		SharedPreferences prefs =
				getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity",
						Context.MODE_PRIVATE);

		if (prefs != null) {
			repeatMode =
					RepeatMode.valueOf(prefs.getString(
							"REPEAT_MODE",
							RepeatMode.OFF.name()));
		}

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

	private void savePreferences() {

		// Stores the first fully visible row for setupPlaylistAdapter, with 0 when no row is fully
		// visible and -1 comes back, plus the list's playback state and current index. Nothing is
		// written without a layout manager.
		int listIndex = 0;

		if (playlistLayoutManager != null) {
			listIndex =
					playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs =
					getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex",
							listIndex);
					if (playlist != null) {
						editor.putString(
								"playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void startPlaylistLoad(long maxAge) {

		// The playlist manager gets the file name and the maximum age in milliseconds.
		Intent intent =
				new Intent("com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.action"
						+ ".LOAD",
						null, this, Audio269547_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
				"Audio269547_playlist.json");
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retainingInstance is set here and cleared in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The info dialog's scroll offset is read only while the dialog shows; otherwise
		// TrackInfoScrollY isn't written and a restore falls back to 0.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View titleView = trackInfoView.findViewById(R.id.scrollview);
			if (titleView != null) {
				trackInfoScrollY = titleView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",
				trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist",
				trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				refreshSpinnerActive);
		outState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {

		// Binds the audio service once with a START intent, binds the cache service if needed,
		// registers each receiver that is absent, then refreshes the seek bar; onStop undoes each
		// of these steps.
		super.onStart();
		podcastPreferenceMode =
				PodcastPreferences.getPlayerType(this);

		// serviceBindRequested keeps a second bind from starting while the first is still
		// connecting.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent =
					new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null,
							this, AudioService.class);
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE",
					0);
			bindService(intent, audioServiceConnection,
					BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), ServiceBinding,
					BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter updateIntentFilter =
					new IntentFilter(
							"com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
			updateIntentFilter.addAction(
					"com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
			updateIntentFilter.addAction(
					"com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
			updateIntentFilter.addAction(
					"com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
			updateIntentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
			updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver,
						updateIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter =
					new IntentFilter(
							"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver,
						setRingtoneIntentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistIntentFilter =
					new IntentFilter("com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction(
					"com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction(
					"com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction(
					"com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction(
					"com.velvavo.lgusndapplroffln.Audio269547.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver,
						playlistIntentFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onPause() {
		// Each pause stores the list position and playback state.
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		// Saves the playlist file for expandable lists unless the manager is already saving or
		// expanding, cancels the cache task, unbinds both services, unregisters every receiver,
		// and drops cached views so they are found again after a restart.
		super.onStop();

		if (playlistExpandable) {
			if (!Audio269547_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(ServiceBinding);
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

		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		// Stops the blink timer and cancels any info fetch; audioService is dropped last.
		super.onDestroy();
		BlinkTask.stop();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		// The request code is the sound type from assignSoundWithPermission, and the index comes
		// from the pending field; the pending pair is cleared afterwards whatever the outcome.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionPosition,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionPosition,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionPosition,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,
						permissions,
						grantResults);
		}
		pendingPermissionRequest = -1;
		pendingPermissionPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists the manager's stored status decides: EXPANDED re-runs expansion,
		// SAVED reloads with a 24-hour maximum age, and other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status =
					Audio269547_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		// A swatch of -1 leaves the control background as it is; the theme colour is applied
		// either way.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyColorTheme(themeColor);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Brings the cache status of every playlist entry in line with the files on disk and the player state.
	final class PlaybackCacheTask extends AsyncTask {
		/**
		 * Set by the creator before execute; every step reads the activity's fields through it.
		 */
		Audio269547 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			// With a service, each entry is checked against both the cache and the player; without
			// one only the downloaded flags are corrected. The Boolean result says whether
			// anything changed.
			boolean changed;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in as the
					// current item.
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked for each item, so the cancel in onStop ends the loop
					// early.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem listItem = activity.playlist.getItem(index);
						if (listItem != null) {
							String uri = listItem.uri;
							boolean isCurrentItem = listItem.matches(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A downloaded flag is dropped when caching is off or the cached
								// file is gone.
								if (cacheItem.downloaded && !(cacheEnabled && activity.hasCachedFile(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, queued items that are downloadable and
								// not live are started; items marked playing or streaming that
								// aren't the service's current item are set to STOPPED.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (listItem.isDownloadable() && !listItem.type.isLive()) {
										activity.audioCacheService.download(listItem.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isCurrentList || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item is marked STREAMING or PLAYING while playing,
							// PAUSED while paused, and left as it is when stopped.
							if (isCurrentList && isCurrentItem) {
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
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem listItem = activity.playlist.getItem(index);
						if (listItem != null) {
							String uri = listItem.uri;
							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getItem(uri).downloaded
									&& !(cacheEnabled && activity.hasCachedFile(uri))) {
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

		@Override
		protected final void onPostExecute(Object result) {
			// Rows are rebound only for a run that wasn't cancelled and changed something.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.playlistRecycler != null) {
				RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Track-info result handler that writes the fields straight into the activity and shows dialog
	 * 2 on the calling thread.
	 */
	static final class TrackInfoDialogListener implements TrackInfoListener
	{
		final Audio269547 outer;
		final AudioItem item;

		TrackInfoDialogListener(Audio269547 activity, AudioItem audioItem) {
			outer = activity;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(AudioResult trackInfo)
	    {
			outer.removeDialog(3);
			outer.trackInfoTask = null;
			outer.trackInfoTitle = item.title;
			// A null trackInfo still shows the dialog, with blank artist, album and year.
			if (trackInfo != null) {
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.trackInfoScrollY = 0;
			// showingTrackInfo is set after every field is filled, so dialog 2 never sees partial data.
			outer.showingTrackInfo = true;
			outer.pendingTrackInfoItem = null;
			outer.showDialog(2);
	    }
	}

	/**
	 * Runnable that removes dialog 3, clears the fetch state and shows dialog 2 with only the
	 * item's title and description.
	 */
	static final class ShowTrackInfoRunnable
	  implements Runnable
	{
	  final Audio269547 outer;
	  final AudioItem item;

	  ShowTrackInfoRunnable(Audio269547 activity, AudioItem audioItem) {
		  outer = activity;
		  item = audioItem;
	  }

	  @Override
	  public final void run()
	  {
		  outer.removeDialog(3);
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
		  outer.showDialog(2);
	  }
	}

	/**
	 * Metadata listener that forwards a result to showTrackInfo and records the message of some
	 * errors in the activity.
	 */
	static final class TrackMetadataListener implements MetadataFetchTask.ResultListener
	{
		final AudioItem item;
		final Audio269547 outer;

		TrackMetadataListener(Audio269547 activity, AudioItem audioItem)
		{
			outer = activity;
			item = audioItem;
		}

		@Override
		public final void onResult(AudioResult trackMetadata) {
			// The result goes through showTrackInfo, which does its dialog work in a runnable
			// posted to mainHandler.
			outer.showTrackInfo(item, trackMetadata);
		}

		@Override
		public final void onError(String message, int code)
		{
			// Only codes -1 and -3 record the message as the activity's lastBadHtml; other codes
			// are ignored.
			switch (code)
			{
			default:
				return;
			case MetadataFetchTask.ERROR_BAD_HTML:
			case MetadataFetchTask.ERROR_HTTP:
				outer.lastBadHtml = message;
				return;
			}

		}
	}
}
