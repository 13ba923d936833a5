/*
 * Drives a playlist screen: a RecyclerView of tracks, a control bar with play, pause, previous,
 * next, shuffle and repeat, and a seek bar, all wired to a bound audio playback service and a
 * bound cache service. onStart binds both services and registers the receivers for playback,
 * ringtone and playlist-manager broadcasts. onStop saves, cancels the cache pass, unbinds and
 * unregisters, so updates driven by the services only arrive between those two calls. The playlist
 * is either built straight from resource arrays in onCreate, or loaded, expanded and saved by a
 * separate playlist manager service whose broadcasts replace the activity's list and pass it on to
 * the audio service. Shuffle and repeat modes live in shared preferences and are read again on
 * each use, while track info, status text and refresh spinner state cross recreation in the
 * saved-instance bundle.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Serves as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. refreshList passes this activity three times to the PlaylistAdapter
 * constructor, and list positions come back through onItemClick and onCreateItemContextMenu.
 */
public class Audio269657 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {

	int appLabelRes = -1;
	
	// Static fields
	private static boolean enabled = true;

	// Checks whether the parent activity can be reached
	private static ParentChecker navigationHelper = new ParentChecker();

	protected RecyclerView recyclerView;
	/**
	 * Used in two places: savePreferences stores its first completely visible position as
	 * listIndex, and refreshList scrolls back to that index after setting the playlist.
	 */
	protected LinearLayoutManager layoutManager;

	// Background color of the music controls
	private int toolbarColor;
	// Saved state for refresh action item
	private boolean startProgressWhenReady;
	/**
	 * The refresh menu item is kept only when this is true. onCreate sets it for expandable
	 * playlists, and it is saved under NeedRefreshAction so a recreated screen keeps the item.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when Playlist.isExpandable reports that the resource playlist goes through the manager
	 * service. It gates the reload or expand in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;

	/**
	 * When true, the next onServiceConnected, or a refreshList with a bound service, plays track 0
	 * and then clears the flag. onCreate starts it at false.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	/**
	 * The list this screen shows. onServiceConnected can swap it for the service's own instance
	 * when both describe the same list. PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts swap it
	 * for the manager's list.
	 */
	private Playlist playlist;

	/**
	 * -1 in both means no permission flow is running. Together they carry the request code (1, 2
	 * or 3) and the row position from the context menu through the rationale dialog, the
	 * permission prompt and the write-settings screen. Both return to -1 when the flow completes,
	 * is refused or is cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionCode = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private CacheSession cacheDownloadTask;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSync cacheSyncTask;

	// Saved state for track info display
	private View trackInfoView;
	/**
	 * Fields shown by track info dialog 2. showTrackInfo and AudioItemHandler fill them, and
	 * onPrepareDialog copies them into the dialog's views. onSaveInstanceState and onCreate carry
	 * them across recreation. An empty field hides its row.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), whose onPrepareDialog
	 * reads it to start the matching fetch task, and cleared when a result, error or cancel
	 * arrives. It is saved under GettingTrackInfo.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The fetch started by onPrepareDialog(3). The progress dialog's cancel listener and onDestroy
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Read by hasNewHtml: a live item whose uri equals this value shows an empty result instead of
	 * being fetched. It is restored from the LastBad7Html key and is volatile, so a write on one
	 * thread is visible on others.
	 */
	volatile String lastBadHtml;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing another toast.
	 */
	private Toast toast = null;

	/**
	 * Both start at the same value until applyThemeColors replaces them. accentColor tints active
	 * controls and an enabled shuffle or repeat indicator. inactiveColor tints those indicators
	 * when they are off.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * True while track info dialog 2 is up; its OK button or a cancel clears it. The flag is
	 * saved, and while it is true onCreate loads the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * serviceBound follows the playlist connection. bindRequested stops onStart from binding again
	 * while a bind is pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches for the row context menu. onCreateItemContextMenu adds an entry only when its
	 * switch is on, and the ringtone entry also needs telephony. onContextItemSelected checks the
	 * switches again before acting. shareMenuVisible decides whether the options menu keeps its
	 * share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * View references looked up lazily with findViewById when null. onStop clears trackTitleView
	 * and seekBar so they are found again afterwards. playTrack clears trackTitleView so that
	 * refreshSeekBar rewrites the now playing text.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Phase of the paused-time blink. Each run of blinkTask makes the current time visible when
	 * this is true and invisible when false, then flips it.
	 */
	private boolean blinkOn = false;
	private String statusText;

	/**
	 * Created with no looper argument, so it posts to the thread that constructs the activity.
	 * Fetch callbacks post through it before they touch dialogs or views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Blinks the elapsed time while playback is paused. It starts on the Paused state and stops on
	 * Playing, Preparing and Stopped, each of which then forces the time view visible so it is not
	 * left hidden mid-blink.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Display rotation read in onCreate; it stays -1 when no default display is returned.
	 */
	private int lastRotation = -1;

	/**
	 * Receives the audio service binding. Once connected it refreshes the seek bar and resumes the
	 * blink when paused. It then reconciles the activity's playlist with the service's, plays
	 * track 0 if a refresh asked for it, and redraws the shuffle and repeat indicators.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is expected to be a ServiceBinder wrapping an AudioService; any other
			// binder fails the cast.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Runs before the playlists are reconciled, so isPlayingThisPlaylist is judged against
			// the activity's current list.
			refreshSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null)
					blinkTask.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty or missing service playlist is taken over by this list. A non-empty one
				// is adopted only when isSameAs matches. A different list held by the service is
				// left in place, and isPlayingThisPlaylist stays false for it.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Compare playlists. Don't replace current state from
					// service unless playlists match.

					if (playlist.isSameAs(servicePlaylist)) {
						// The activity now holds the very instance the service returned, and the
						// adapter is pointed at it so the rows reflect that instance.
						playlist = servicePlaylist;

						// startIndex is reset to 0 and auto play is turned off on each
						// hand-over, so the next play starts the chosen track from the beginning.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// Service playlist is empty. Hand it this playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				if (refreshPending) {
					// Play the first item of the refreshed list
					playTrack(0);
					refreshPending = false;
				}
			}

			// The indicators are drawn from the stored preferences, not from either playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// selectCache runs before CacheSync starts, so the pass checks entries in the
			// Audio269657_cache.dat cache.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("Audio269657_cache.dat");
			// Bring the cache states of the playlist's items in line with the selected cache
			cacheSyncTask = new CacheSync();
			cacheSyncTask.activity = Audio269657.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing cacheBound lets the next onStart bind the cache service again.
			cacheBound = false;
			cacheDownloadTask = null;
		}
	};

    /**
     * Updates the controls from the audio service's broadcasts: state changes, position ticks, now
     * playing text and errors. It is registered in onStart and unregistered in onStop, so it only
     * runs while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();

			// Every broadcast is dropped unless the service plays a list that isSameAs this one,
			// so playback of another list never moves these controls.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(actionName)) {
				String rawState = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
				intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws on a null or unknown name, so each STATE_CHANGED broadcast
				// must carry a valid PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(rawState);

				switch (state) {
				// Paused shows the play button and starts blinking the elapsed time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null)
						blinkTask.start();
					break;
				case Playing:
					refreshSeekBar();
					updatePlayPauseButtons(true);
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Preparing shows the now playing text, the pause button and a position reset to
				// 0:00 before the new track starts.
				case Preparing:
					if (audioService != null)
						setStatusText(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Stopped:
					// After onStop the seekBar field is null, so it is looked up again before
					// being reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// A stop clears the title unless it already shows the no-track text, which is
					// kept.
					if (statusText != null
							&& !statusText
							.equals(getString(R.string.no_track))) {
						setStatusText("");
					}
					break;
				default:
					break;
				}

				// Every state change redraws the list so each row matches the playback state.
				RecyclerView.Adapter adapter = recyclerView
				.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED"
					.equals(actionName)) {
				// The extra uses the same units as the seek bar's max, which refreshSeekBar sets
				// from getDuration. The same value is formatted for the time label.
				if (seekBar != null) {
					int progress = intent.getIntExtra(
							"com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(actionName)) {
				String nowPlayingText = intent
						.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no-track string. Otherwise, when the service
				// is stopped and the title shows anything other than no-track, the new text is
				// replaced by an empty string. For example, a stopped service announcing a title
				// while the screen still shows a previous title ends with a blank title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else {
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				setStatusText(nowPlayingText);
			} else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(actionName)) {
				// no-op
			} else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(actionName)) {
				// An error message replaces the title text; a broadcast without one changes
				// nothing.
				String error = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
				if (error != null)
					setStatusText(error);
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist and the player on a worker thread, reading the
	 * activity's fields through activity, which the cache connection sets before execute. It
	 * returns whether any entry changed, so onPostExecute redraws only then. onStop cancels it,
	 * and both loops test isCancelled on each step.
	 */
	final class CacheSync extends AsyncTask<Boolean, Integer, Boolean> {
		Audio269657 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Boolean[] params) {
			boolean changed = false;

			// With no playlist or no cache binding there is nothing to check, and false is
			// returned.
			if (activity.playlist == null || activity.cacheService == null)
				return new Boolean(changed);

			// Both settings are read once per pass and apply to every row.
			boolean removeUnplayedOnly = CacheSettings.isCacheEnabled();
			boolean downloadOnWifi = CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null) {
				// True when the service holds this list; only then can a row be the current track.
				boolean servicePlaylistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());

				// When another list is playing, currentTrack is AudioItem.empty(), and trackActive
				// is also gated on servicePlaylistActive, so no row counts as active.
				AudioItem currentTrack = servicePlaylistActive
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();

				int trackCount = activity.playlist.size();

				for (int index = 0; index < trackCount && !isCancelled();
					 index++) {
					AudioItem item = activity.playlist.getItem(index);
					
					if (item == null)
						continue;
					
					// The item's uri is the cache key for every cacheService call below.
					String id = item.uri;

					boolean trackActive =
						(servicePlaylistActive && item.matches(currentTrack));

					// Update download status
					if (activity.cacheService.hasItem(id)) {
						CacheItem cacheItem = activity.cacheService.getItem(id);

						// Drop the keep flag unless the cached file is to be kept
						if (cacheItem.downloaded) {
							if (removeUnplayedOnly) {
								if (!hasCachedFile(activity, id)) {
									activity.cacheService.setDownloaded(id, false);
									changed = true;
								}
							} else {
								activity.cacheService.setDownloaded(id, false);
								changed = true;
							}
						}

						CacheItem.CacheState state = cacheItem.state;

						// A QUEUED entry is downloaded only when auto download is on and the item
						// is downloadable and not live. Starting that download does not set
						// changed.
						if (downloadOnWifi &&
							state == CacheItem.CacheState.QUEUED) {
							// Start downloading a queued track
							if (item.isDownloadable() && !item.type.isLive()) {
								activity.cacheService.download(item.uri, false, false);
							}
						} else if (state == CacheItem.CacheState.PLAYING ||
								   state == CacheItem.CacheState.STREAMING) {
							// Stop tracks that are no longer being played
							if (!servicePlaylistActive || !trackActive) {
								activity.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// The current track's entry follows the player: STREAMING or PLAYING while
					// playing, PAUSED while paused, unchanged otherwise. setStatus is called here
					// even when hasItem was false for this uri.
					if (servicePlaylistActive && trackActive) {
						// Update cache state based on the track being played
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setStatus(id, CacheItem.CacheState.STREAMING);
								changed = true;
							} else {
								activity.cacheService.setStatus(id, CacheItem.CacheState.PLAYING);
								changed = true;
							}
						} else if (activity.audioService.isPaused()) {
							activity.cacheService.setStatus(id, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// Without the audio service only the keep flags can be checked
				int trackCount = activity.playlist.size();
				int index;

				for (index = 0; index < trackCount && !isCancelled();
					 index++) {
					AudioItem item = activity.playlist.getItem(index);
					
					if (item == null)
						continue;
					
					String id = item.uri;
	
					if (activity.cacheService.hasItem(id)) {
						CacheItem cacheItem = activity.cacheService.getItem(id);
						if (cacheItem.downloaded) {
							if (removeUnplayedOnly) {
								if (!hasCachedFile(activity, id)) {
									activity.cacheService.setDownloaded(id, false);
									changed = true;
								}
							} else {
								activity.cacheService.setDownloaded(id, false);
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Update the list view
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager. A loaded or expanded list replaces this screen's list and is
	 * pushed to the service. A missing saved list starts an expansion, and an expansion error
	 * removes the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			boolean servicePlaylistActive;

			if ("com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(actionName)) {
				Playlist repeatedPlaylist;
				// Evaluated before playlist is replaced, so it compares the service against the
				// old list. A service with no playlist also counts as active.
				servicePlaylistActive =
				(audioService != null &&
				 (audioService.getPlaylist() == null ||
				  audioService.getPlaylist().isSameAs(playlist)));

				// The modes come from preferences and are stamped on the incoming list, so it
				// follows the stored choice whatever modes it carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the list over through this static slot. When the slot is null
				// the current list stays and nothing else in this branch runs.
				repeatedPlaylist = Audio269657_PlaylistManager.getCurrentPlaylist();
				
				if (repeatedPlaylist != null) {
					playlist = repeatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs after playlist is reassigned, because it compares
					// the service's list with activity.playlist as well as with its argument.
					syncServicePlaylist(Audio269657.this, playlist);
					refreshList();
			
                    updateShuffleIndicator(getShuffleMode());
			        updateRepeatIndicator(getRepeatMode());

					// Save expanded list
					savePlaylist();

					// Reset playlist if we're currently playing this list
					if (servicePlaylistActive) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update the seekbar
					refreshSeekBar();
					// After the swap, the blink resumes if the service is paused on this list.
					if (audioService != null &&
							isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null)
								blinkTask.start();
						}
					}
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(actionName)) {
				// Playlist hasn't been loaded, kick off the expander
				expandPlaylist();
			} else if ("com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(actionName)) {
				// Same as the loaded branch, with three differences. The list is not saved here,
				// because expandPlaylist asks the manager to save after expanding. The seek bar is
				// not refreshed. The spinner is hidden even when no list arrived.
				Playlist repeatedPlaylist;
				servicePlaylistActive =
				(audioService != null &&
				 (audioService.getPlaylist() == null ||
				  audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				repeatedPlaylist = Audio269657_PlaylistManager.getCurrentPlaylist();

				if (repeatedPlaylist != null) {
					playlist = repeatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio269657.this, playlist);
					refreshList();

					// Update ordering/repeat mode items
                    updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Reset playlist if we're currently playing this list
					if (servicePlaylistActive) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Remove refresh spinner
				hideRefreshSpinner();
			} else if ("com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(actionName)) {
				// no-op
			} else if ("com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.broadcast.ERROR"
					.equals(actionName)) {
				// The status extra must be a valid PlaylistStatus name, since valueOf throws
				// otherwise. Only ERROR_EXPANDING has an effect.
				String status = intent
						.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);

					switch (playlistStatus) {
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

	/**
	 * Registered for the ringtone service's success and error broadcasts; both are received and
	 * ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();

			if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
				// no-op
			} else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(actionName)) {
				// no-op
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	// Methods

	private String describeTrack(AudioItem item) {
		// Builds a line of the title followed, in parentheses, by whichever of album, artist and
		// year are present, then the uri for remote items. The whole line is wrapped in the
		// listening_to string. A null item yields that string around an empty value.
		String nowPlaying = "";
		
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				// Get track title
				String title = item.title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Example: title Song with no album, artist Band and year 1999 gives Song (Band,
				// 1999). Title Song with only album Live gives Song (Live).
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					} else if (hasArtist) {
						title += artist;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear) {
						title += year;
					}

					title += ")";
				}
	
				// For remote items the uri follows after a space, so the line names the stream.
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}

				nowPlaying = title;
			} else {
				// Without a title the uri is used alone, or an empty string when the uri is null
				// or empty.
				String title = item.uri;

				if (title != null && title.length() > 0)
					title = item.uri;
				else
					title = "";

				nowPlaying = title;
			}
		}
		
		return getString(R.string.listening_to, nowPlaying);
		
	}

	// Inner classes

	private class TrackInfoHandler
			implements MetadataFetchTask.ResultListener {
		/**
		 * The live item the metadata fetch was started for. onResult passes it, with the result,
		 * to showTrackInfo, which posts the dialog update to the handler.
		 */
		AudioItem item;

		TrackInfoHandler(AudioItem item) {
			this.item = item;
		}

		public void onPreExecute() {
		}

		@Override
		public void onResult(AudioResult metadata) {
			showTrackInfo(item, metadata);
		}

		@Override
		public void onError(String html, int code) {
		}
	}

	/**
	 * Receives file or asset track info from the fetch tasks started in onPrepareDialog(3) and
	 * turns it into the text of dialog 2.
	 */
	private class AudioItemHandler implements TrackInfoListener {
		public void onPreExecute() {
		}

		private AudioItem item;

		private AudioItemHandler(AudioItem trackItem) {
			item = trackItem;
		}

		/**
		 * The outcome depends on the track type and whether its file was read. A live stream always
		 * shows only its title and description. A file that can't be read is reported as not cached.
		 * A file that was read shows its uri's last path segment after the not-cached note.
		 * trackInfoOK stops the last branch from showing dialog 2 a second time.
		 */
		@Override
		public void onTrackInfo(AudioResult trackInfo) {
			// Cleared at once on the callback's thread, so a recreation from this point on does
			// not restart the fetch.
			trackInfoTask = null;
			pendingTrackItem = null;
			if (handler != null) {
				// Dialog calls go through the handler so they run on its thread, whatever thread
				// delivered the result.
				handler.post(new Runnable() {
					@Override
					public void run() {
						boolean trackInfoOK = false;

						if (item != null) {
							// The progress dialog is removed first. Dialog 2 is then shown with
							// its fields set just before showDialog, because onPrepareDialog
							// copies them into the views.
							removeDialog(3);

							String trackInfoText = item.title;

							String nl = System.getProperty("line.separator");

							// Falls back to the uri when the item has no title.
							if (trackInfoText == null
									|| trackInfoText.length() == 0) {
								trackInfoText = item.uri;
							}

							// Every non-live track gets the not-cached note, even when its file is
							// read, because the note is appended before trackInfo is checked.
							if (!item.type.isLive())
								trackInfoText += nl
										+ nl
										+ getString(
										R.string.track_is_not_cached);

							if (item.type.isLive()) {
								trackInfoTitle = trackInfoText;
								trackInfoAlbum = "";
								trackInfoArtist = "";
								trackInfoYear = "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;

								trackInfoScrollY = 0;
								showingTrackInfo = true;

								showDialog(2);
								trackInfoOK = true;
							} else {
								if (trackInfo == null) {
									trackInfoTitle = trackInfoText;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;

									trackInfoScrollY = 0;
									showingTrackInfo = true;

									showDialog(2);
									trackInfoOK = true;
								}
							}

							if (trackInfo != null && !trackInfoOK) {
								trackInfoText += nl + nl
										+ Uri.parse(item.uri).getLastPathSegment();

								trackInfoTitle = trackInfoText;
								trackInfoAlbum = "";
								trackInfoArtist = "";
								trackInfoYear = "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;

								trackInfoScrollY = 0;
								showingTrackInfo = true;

								showDialog(2);
							}
						} else {
							removeDialog(3);
						}
					}
				});
			}
		}
	}

	// Listeners
	private DialogInterface.OnCancelListener getTrackInfoCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Acts only while a fetch is running. It cancels the task and forgets the item, so a
			// recreation does not start the fetch again, then removes dialog 3 so the next
			// showDialog(3) builds it anew.
			if (trackInfoTask != null) {
				trackInfoTask.cancel(true);
				trackInfoTask = null;
				pendingTrackItem = null;

				removeDialog(3);
			}
		}
	};

	/**
	 * Second step of setting a sound, after write-settings access is confirmed. Without storage
	 * permission it shows a rationale dialog or asks directly, and onRequestPermissionsResult
	 * finishes the job. With permission the sound is set at once. Request codes map to sound types
	 * as 1 to 1, 2 to 2 and 3 to 4. For example, requestWritePermission(3, 5) with permission
	 * granted calls setAsRingtone(5, 4).
	 */
	private void requestWritePermission(final int requestCode,
			final int permissionCode) {
		// Stored before any dialog so the rationale callbacks, which only see these fields, can
		// use and reset them.
		pendingRequestCode = requestCode;
		pendingPermissionCode = permissionCode;

		// If we don't have the permission, see if we can show a rationale
		// to the user first, then ask them
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Yes asks for the permission with the stored code. No, like a
								// cancel, ends the flow by resetting both codes.
								switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio269657.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingPermissionCode = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
					}
				});
			} else {
				// Request permission now
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestCode);
			}
		} else {
			// Already have permission
			switch (requestCode) {
			case 1:
				setAsRingtone(permissionCode, 1);
				break;
			case 2:
				setAsRingtone(permissionCode, 2);
				break;
			case 3:
				setAsRingtone(permissionCode, 4);
				break;
			default:
				break;
			}

			// Reset here because the direct path finishes without a permission callback.
			pendingRequestCode = -1;
			pendingPermissionCode = -1;
		}
	}

	private void showPermissionDialog(String title,
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share clickListener, which tells them apart by the which argument.
		// Dismissing the dialog goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(title)
				.setPositiveButton(android.R.string.yes, clickListener)
				.setNegativeButton(android.R.string.no, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Here position is the index in the playlist and type is the sound type: 1 ringtone, 2
	 * notification, 4 alarm. The checks run in order: storage mounted, playlist present, valid
	 * position, not a live stream, and telephony available for ringtones.
	 */
	private void setAsRingtone(int position, int type) {
		// Setting a sound needs external storage
		String externalStorageState = Environment.getExternalStorageState();

		// Every failure ends with a long toast and no service call. The storage and live-stream
		// messages name the sound type through getTypeLabel.
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			// No external storage
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Get item at context menu position
		AudioItem item = null;

		// An out-of-range position leaves item null and takes the same error path as a missing
		// item.
		if (playlist.isValidIndex(position))
			item = playlist.getItem(position);

		if (item == null) {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Live streams can't be used as sounds
		boolean canSetRingtone = true;

		if (item.type.isLive()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream,
							getTypeLabel(type)), Toast.LENGTH_LONG).show();
			canSetRingtone = false;
		}

		if (canSetRingtone) {
			// Only ringtones need telephony; notification and alarm sounds are still set on
			// devices without it.
			if (!hasTelephony() && type == 1) {
				Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
			} else {
				// Let the service set the sound
				Intent intent = new Intent(this, SetRingtoneService.class);
				// The item, the playlist folder and the type go to SetRingtoneService. Its
				// RINGTONE_SET and ERROR actions are the ones SetRingtoneReceiver listens for.
				intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Accepts only the sound types 1, 2 and 4 that setAsRingtone receives; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String label = null;

		switch (type) {
		case 1:
			label = getString(R.string.ringtone);
			break;
		case 2:
			label = getString(R.string.notification_sound);
			break;
		case 4:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports a
		// device without it.
		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Moves a freshly loaded or expanded list into the service while keeping the service's place
	 * in it. Callers assign activity.playlist to the new list first, so both refer to it. If the
	 * service holds a different list that is not isSameAs the new one, the method returns and
	 * leaves the service alone. Otherwise the new list takes the current index and playback state,
	 * then replaces the service's list.
	 */
	private static void syncServicePlaylist(Audio269657 activity, Playlist playlist) {
		if (activity.audioService != null && playlist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				
				if (!servicePlaylist.isSameInstance(activity.playlist)) {
					if (!servicePlaylist.isSameAs(playlist))
						return;

					// Try to locate current playing item
					int playingIndex = servicePlaylist.getCurrentIndex();
					
					// The service's own current index is used only if the item at it is the
					// service's current item. Otherwise the new list is searched by item, then by
					// uri, giving -1 when nothing matches. Example: service index 3 no longer
					// holds its current item, which now sits at 5 in the new list, so index 5 is
					// set.
					if (playingIndex == -1 ||
					    !AudioItem.areSame(
							 servicePlaylist.getItem(playingIndex),
							 activity.audioService.getCurrentItem())) {
						AudioItem currentItem = activity.audioService.getCurrentItem();
						
						if (currentItem != null) {	    
    					    playingIndex = playlist.indexOf(currentItem);
						    if (playingIndex == -1) {
						    	playingIndex =
						    		playlist.indexOfUri(currentItem.uri);
						    }
					    } else
				        	playingIndex = -1;
					}
					
					// Try to reset the current index in the playlist
					if (playlist.isValidIndex(playingIndex))
						playlist.setCurrentIndex(playingIndex);
				}

				// Set the player state in the new playlist
				playlist.playbackState = activity.audioService.getPlaybackState();
			}
			
			// Reset playlist
			activity.audioService.setPlaylist(playlist);
			// Reached unless the early return fired: the new list replaces the service's, and
			// startIndex is reset to 0 as on every hand-over in this class.
			activity.audioService.startIndex = 0;
		}
	}
	
	/**
	 * True only when both exist and the service's list isSameAs this one. It gates the receiver,
	 * the seek bar, the pause button and the previous and next buttons.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * True only with a cache binding, a non-empty id and an existing file at the cache's path for
	 * that id.
	 */
	private static boolean hasCachedFile(Audio269657 activity, String id) {
		return activity.cacheService != null && id != null && id.length() > 0
				&& new File(activity.cacheService.getPath(id)).exists();
	}

	/**
	 * SHUFFLE only retints in the accent colour and keeps the current drawable. SEQUENTIAL and any
	 * other mode reset the drawable and use the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton =(ImageButton) findViewById(
				R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(
					inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(
					accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(
					inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies a shuffle mode in a fixed order: the local list, the service's list, the indicator,
	 * the stored preference, then an optional toast. The menu passes null as statusText, so only
	 * the button shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String statusText) {	    
		// Update shuffle modes in current playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			
			// Regenerate shuffle order
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist servicePlaylist = null;
		
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		
		if (servicePlaylist != null) {
			// The service's list gets the mode as well. With SHUFFLE it is reshuffled unless
			// hasSameOrder reports it matches the local list, and it is always reshuffled when
			// there is no local list.
			servicePlaylist.shuffleMode = shuffleMode;
			
			// Regenerate shuffle order
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}
		
		updateShuffleIndicator(shuffleMode);

		// Save shuffle mode
		SharedPreferences prefs = getSharedPreferences(
				"com.velvavo.lgusndapplroffln.AudioActivity",
				Context.MODE_PRIVATE);

		// Stored under PLAYLIST_MODE in the AudioActivity preferences file, which getShuffleMode
		// reads on every call. commit writes synchronously.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
			}
		}
		
		if (statusText != null && statusText.length() > 0)
			showToast(statusText);
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the accent
	 * colour in SRC_IN mode; OFF and unknown modes use the inactive colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)
			findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(
					inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(
					accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(
					ThemeUtils.resolveColor( this, R.attr.colorPrimary ));
				repeatButton.setColorFilter(
					accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(
					getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(
					inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Unlike shuffle, the mode reaches the service through setRepeatMode rather than through its
	 * playlist field. It then goes to the local list, the indicator and the REPEAT_MODE
	 * preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String statusText) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		updateRepeatIndicator(repeatMode);
		
		// Save repeat mode
		SharedPreferences prefs = getSharedPreferences(
				"com.velvavo.lgusndapplroffln.AudioActivity",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
			}
		}
		
		if (statusText != null && statusText.length() > 0)
			showToast(statusText);
	}
	
	/**
	 * Called with -1 from onCreate and with the swatch's end colour from onToolbarSwatchReady.
	 * With -1 the accent comes from the primary text colour of the toolbar theme, and the old
	 * accent stays if that attribute does not resolve. Any other value is used as the accent
	 * directly. inactiveColor starts as the accent and becomes the theme's secondary text colour,
	 * derived from it, when the theme resolves.
	 */
	private void applyThemeColors(int titleEndColor) {
		if (titleEndColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this,
			        R.attr.toolbar_theme);
		
			if (themeResId != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(
				        ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			accentColor = titleEndColor;
		}
		
		inactiveColor = accentColor;
		int themeResId = ThemeUtils.resolveResourceId(this,
			R.attr.toolbar_theme);
		
		if (themeResId != 0) {
			inactiveColor =
				ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, themeResId),
					accentColor);
		}
		
		// Play, pause, previous, next and the time and title text take the accent colour; the
		// shuffle and repeat indicators take the inactive colour.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(
					accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(
					accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(accentColor);
		
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(accentColor);
		
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(
					accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(
					accentColor, PorterDuff.Mode.SRC_IN);	
		}
		
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(
				inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(
				inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(accentColor);
	}

	/**
	 * Null or empty messages are ignored. The toast is created once with empty text, and its text
	 * is swapped on each call.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml. A null uri gives false, so
	 * onPrepareDialog shows an empty result for it without fetching.
	 */
	private boolean hasNewHtml(String currentHtml) {
		return (currentHtml != null && !currentHtml.equals(lastBadHtml));
	}
	
	/**
	 * Builds the text of dialog 2 from a live item and its fetched metadata. The dialog work is
	 * posted to the handler, so it runs on the handler's thread whichever thread calls this. The
	 * fetch state is cleared first so a recreation does not start the fetch again.
	 */
	void showTrackInfo(final AudioItem item, final AudioResult metadata) {

		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// AudioResult.empty() is compared by identity, so only the shared empty
					// instance, or null, takes the title-only branch.
					if (metadata == null || metadata == AudioResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String nl = System.getProperty("line.separator");

						// The song title goes after a blank line: item title Radio with song title
						// Tune gives Radio, an empty line, then Tune. getSongTitle must not return
						// null here.
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + nl +
							nl + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;

						// The stats block is built line by line: online or offline status, current
						// and unique listeners, peak, max and bitrate. A status of 0 means
						// offline; any other value means online.
						trackInfoShoutcast =
							((metadata.status != 0 ?
                              getString(R.string.metadata_status_online) :
                              getString(R.string.metadata_status_offline)
                            )) + nl +
						getString(R.string.metadata_current_listeners,
						metadata.currentListeners,
						metadata.uniqueListeners) + nl +
						getString(R.string.metadata_peak_listeners,
						metadata.peakListeners) + nl +
						getString(R.string.metadata_max_listeners,
						metadata.maxListeners) + nl +
						getString(R.string.metadata_bitrate,
						metadata.bitrate);
					}
					// Album, artist and year are blanked, so onPrepareDialog hides those rows and
					// shows only title, stream statistics and description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// The fields above must be set before showDialog, since onPrepareDialog reads
					// them as the dialog is shown.
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and this list is the service's. Exactly one of the two
		// buttons is visible when both exist.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Handles the control bar. Play, pause and stop act through service intents. Previous and next
	 * only move the local current index and redraw when another list is playing. Shuffle toggles,
	 * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			// Handle clicks for buttons.
			int buttonId = view.getId();

			if (buttonId == R.id.play) {
				if (audioService != null) {
                    // Play always hands this list to the service, replacing any other, and starts
                    // at the local current index, or at 0 with no list.
                    audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE",
                            0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (buttonId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (buttonId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (buttonId == R.id.prev) {
				// When the service plays this list, previous goes through the service. Otherwise
				// only the local current index moves and the rows redraw, with no playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (buttonId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (buttonId == R.id.indicator_shuffle) {
				// The current mode is read from preferences, not from the list, before it is
				// toggled.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(
							R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(
							R.string.audio_shuffle_is_off));
				}
			} else if (buttonId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(
							R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(
							R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Request 50 is the write-settings screen opened by requestSettingsPermission. On return, if
	 * writing is now allowed and codes are pending, the flow continues at the storage permission
	 * step; otherwise the pending codes are dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Handle return from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
					requestWritePermission(pendingRequestCode,
							pendingPermissionCode);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets up the controls and the list, restores saved state, then chooses how to get the
	 * playlist. When the manager is idle the list is loaded through it or built here; when it is
	 * busy only flags are set. Theme colours are applied last, once the controls exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio269657_activity_title);

		// Inflate the music controls
		ViewStub controlsStub =
				(ViewStub) findViewById(R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// setInflatedId(-1) passes View.NO_ID, so the inflated controls keep the id from their
			// own layout. An inflate that returns null hides the stub.
			controlsStub.setInflatedId(-1);

			View controlsView = controlsStub.inflate();
			if (controlsView == null)
				controlsStub.setVisibility(View.GONE);
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		ImageButton shuffleButton =(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		
		ImageButton repeatButton =(ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Set up RecyclerView for list display
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// recyclerView must exist in the layout, since it is used here without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean hasCurrentTrack = false;
		
		// appLabelRes is the app name id used in share text when no track can be described. -1
		// means it has not been set yet.
		if (appLabelRes == -1)
			appLabelRes = AppInfo.getLabelResource(this);
		
		// Restores the track info text, status text and refresh flags saved by
		// onSaveInstanceState. A pending item under GettingTrackInfo means a fetch was running.
		if (savedInstanceState != null) {
			// Get track info display
			boolean gettingTrackInfo = false;

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null)
				gettingTrackInfo = true;

			// A running fetch or an open info dialog marks a current track, which makes the
			// playlist load below use a max age of 0.
			hasCurrentTrack = gettingTrackInfo || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;
		// When the manager is idle, an expandable list is loaded through it and any other list is
		// built here from the resource arrays. When the manager is busy, nothing new is started.
		if (!Audio269657_PlaylistManager.isLoadingOrExpanding(this)) {
			// Kick off expander task for embedded/external resources
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio269657_track_types,
					R.array.Audio269657_track_files);
			
			if (playlistExpandable) {
				// Get a playlist instance
				needRefreshAction = true;
				// 86,400,000 ms is 24 hours. A max age of 0 is passed instead while track info is
				// shown or being fetched.
				loadPlaylist(!showingTrackInfo && !hasCurrentTrack ?
					86400000L :
						0L);
			} else {
				// Create and expand playlist
    			Playlist.PlaylistExpander playlistExpander =
    				new Playlist.PlaylistExpander(this);
					
					// Builds Audio269657/playlist_752433_544913_269657, the same id that
					// expandPlaylist sets, so both paths produce lists with one id.
					String playlistTag = "Audio269657" + "/playlist_";
					
					playlistTag +=
						752433 +
						"_" + 544913 +
						"_" + 269657 +
						"";

        		playlistExpander.id = playlistTag;
        		
    			playlistExpander =
    				playlistExpander.addTracks(this,
    					R.array.Audio269657_track_files,
    					R.array.Audio269657_track_titles,
    					R.array.Audio269657_track_descriptions,
    					R.array.Audio269657_track_types);
    			playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    			playlistExpander.shuffleMode = getShuffleMode();
    			playlistExpander.repeatMode = getRepeatMode();
    			playlistExpander.className = getClass().getName();
				// The list is built synchronously and shown at once, with no manager broadcast
				// involved.
				playlist = playlistExpander.build();
        			
				refreshList();	
			}
		} else {
			// Set flag to expand playlist
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio269657_track_types,
						R.array.Audio269657_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// When the manager is already expanding, the spinner starts, or is deferred until the
			// menu exists.
			if (Audio269657_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}

		// Streams can be affected by volume changes. Set volume control to
		// affect the media stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Adjust ad layout if needed
		LinearLayout adLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, adLayout);

		// Detect rotation
		WindowManager windowManager =
				(WindowManager) getSystemService(Context.WINDOW_SERVICE);

		// display can be null, and lastRotation then stays -1.
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		
		applyThemeColors(-1);
    }

	/**
	 * The field is set even when the view is missing, so onSaveInstanceState still stores the
	 * text.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
			trackTitleView.setText(statusText);
	}

	/**
	 * Looks the seek bar up again on each call. It enables the bar only while the service plays
	 * this list, sets max, progress and both time labels from the service, and schedules
	 * progressUpdater while playing. With another list or no service, the bar is disabled and its
	 * values stay as they were.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			// Sync seekbar to current state
			if (audioService != null &&
			    isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				// Without a loaded track the bar stays enabled at 0. A position or duration of -1
				// shows 0:00 in its label.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// Show the now playing text if not shown yet
					if (trackTitleView == null)
						setStatusText(
							audioService.getNowPlayingText());

					// Set current/total time
					int currentPosition =
						audioService.getPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(
							currentPosition);
						setCurrentTime(
							TimeFormatter.format(
								currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime(
							"0:00");
					}

					int duration =
						audioService.getDuration();
			
					if (duration != -1) {
						setTotalTime(
							TimeFormatter.format(
								duration));
					} else {
						setTotalTime(
							"0:00");
					}

					// progressUpdater reschedules itself every 1000 ms while playing, so only a
					// playing service starts the first tick.
					if (audioService.isPlaying())
						seekBar.postDelayed(
							progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(
				    		SeekBar seekBar,
				    		int progress,
            			    boolean fromUser) {
							// Only user drags seek, and only while this list is playing. While the
							// service exists, the time label follows the drag either way.
							if (fromUser && audioService != null) {
								if (isPlayingThisPlaylist())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.format(progress));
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
				
				updatePlayPauseButtons(
					audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Ticks once a second while the service is playing, copying the position into the bar and
	 * label and posting itself again. It stops when playback stops, or once onStop has cleared
	 * seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int progress = audioService.getPosition();
				
				// A -1 position is passed to the bar, which clamps it to its minimum, and the
				// label shows 0:00.
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * Dialog 2 shows track info and dialog 3 shows a spinner while that info is fetched. Both are
	 * managed dialogs, so their content and the fetch start are handled in onPrepareDialog, which
	 * runs on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				// Track info dialog
				trackInfoView = LayoutInflater
					.from(this)
					.inflate(R.layout.audio_track_info, null);
				// The inflated view is kept in trackInfoView, because onPrepareDialog and
				// onSaveInstanceState look up its fields and scroll view.
				dialog = 
					new android.support.v7.app.AlertDialog.Builder(this)
							.setCancelable(true)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										showingTrackInfo = false;
									}
								})
							.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								})
							.create();
				break;
			case 3:
				// Progress dialog while track info is fetched
				dialog = new ProgressDialog(this);
				// Cancelling this dialog runs getTrackInfoCancelListener, which stops the fetch.
				ProgressDialog progressDialog = (ProgressDialog) dialog;
	
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(getTrackInfoCancelListener);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}
	
	/**
	 * Keeps or removes the share and refresh items according to the flags. The refresh item is
	 * remembered so showRefreshSpinner can expand it. A spinner requested before the menu existed
	 * is started here from startProgressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuVisible) {
			MenuItem shareItem = null;
			shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
        
		if (needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        
	        if (startProgressWhenReady)
	        	showRefreshSpinner();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        // super receives the inflater, the menu and false, and its result is returned.
        return super.onCreateOptionsMenu(
        	menuInflater, menu, false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the blink and any running track info fetch, then drops the service reference.
		blinkTask.stop();

		// Cancel track info task if it is running
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Handles the options menu. Refresh expands the list again, and stop goes through the service.
	 * Shuffle and repeat submenu items set the mode without a toast. Share sends a plain-text
	 * line.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		int id = item.getItemId();
		
		// Preferences are saved before expanding so the current scroll position and index are
		// stored.
		if (id == R.id.refresh) {
			savePreferences();
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (id == R.id.shuffle_mode_on) {
			// The shuffle items leave handled false, so the item is also passed to super.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF,
					null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					null);
				handled = true;
			}
		} else if (id == R.id.share) {
			String title = "";

			// Try to get currently playing track title first, then use
			// selected title
			boolean servicePlaylistActive = (audioService != null);

			// Share prefers what the service is playing, even if it plays another list, and
			// otherwise describes this list's current item. Example: now playing text Song gives
			// the listening_to line for Song, followed by a space and the uri when the current
			// item is remote.
			if (servicePlaylistActive &&
				audioService.hasTrack()) {
				title = audioService.getNowPlayingText();

				// If title has been cleared to show empty state, reset to
				// no track
				if (title == null || title.length() == 0 ||
					title.equals(getString(R.string.no_track)))
					title = "";
				else
					title = getString(R.string.listening_to, title);

				// Check stream URI
				AudioItem currentItem =
					audioService.getCurrentItem();

				if (currentItem != null && currentItem.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += currentItem.uri;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					title = describeTrack(playlist.getCurrentItem());
				}
			}

			if (title == null)
				title = "";

			// With nothing to describe, the line names the app through appLabelRes.
			if (title.length() == 0)
				title =	getString(R.string.listening_to,
			        AppInfo.getAppName(this, appLabelRes));
			
			// Share song playing Intent
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(shareIntent);
			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Scroll position, playback state and current index are saved on every pause.
		savePreferences();

		retainingInstance = false;
	}
	
	/**
	 * Fills dialog 2 from the trackInfo fields and, for dialog 3, starts the fetch for
	 * pendingTrackItem. Each row of dialog 2 is shown only when its field is non-empty, and the
	 * title falls back to the no-title string.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Update track info
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				// Set text for various fields
				TextView titleText = (TextView) trackInfoView
					.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
				// The heading, line and text views of each section switch together between VISIBLE
				// and GONE, so an empty field leaves no gap.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
					.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
					.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
					.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading =
					trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine =
					trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText =
					(TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && 
					trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, restoring the position
						// saved in trackInfoScrollY.
						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(
								R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run()
								{
									scrollView.scrollTo(0,
										trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			if (pendingTrackItem != null) {
				// Live items fetch stream metadata unless their uri matches lastBadHtml; other
				// items are read through an asset or file task. Each result handler removes dialog
				// 3 on the handler's thread.
				if (pendingTrackItem.type.isLive()) {
					if (hasNewHtml(pendingTrackItem.uri)) {
						final AudioItem item = pendingTrackItem;
						pendingTrackItem = item;

						TrackInfoHandler resultHandler = new TrackInfoHandler(item);
						
						MetadataFetchTask fetchTask =
							new MetadataFetchTask(resultHandler);
						this.trackInfoTask = fetchTask;

						fetchTask.execute(item.uri);
					} else {
						showTrackInfo(pendingTrackItem,
							AudioResult.empty());
					}
				} else {
					final AudioItem item = pendingTrackItem;
					this.pendingTrackItem = item;

					AudioItemHandler resultHandler = new AudioItemHandler(item);

					// Get type
					if (item.isAsset()) {
						AssetInfoTask fetchTask =
							new AssetInfoTask(resultHandler);
						this.trackInfoTask = fetchTask;

						try {
							String assetPath = item.uri;

							// Prefix with playlist folder if needed
							String audioFolder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is prefixed to the asset path: folder
							// sounds with uri a.mp3 opens sounds/a.mp3.
							if (audioFolder != null &&
								!"".equals(audioFolder))
								assetPath = audioFolder + "/" + assetPath;

							fetchTask.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							// When the asset cannot be opened, the fetch state is cleared. Then,
							// on the handler's thread, the spinner is removed and the error is
							// shown in the title.
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											setStatusText(
												getString(
													R.string.error_getting_file_metadata,
													item.uri));
										}
									});
						    }
						}
					} else {
						// Items that are not assets are read by FileInfoTask from their uri.
						FileInfoTask fetchTask =
							new FileInfoTask(resultHandler);
						this.trackInfoTask = fetchTask;
	
						fetchTask.execute(item.uri);
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the spinner is removed and an
				// error status is shown.
				if (handler != null) {
					handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								setStatusText(
									getString(
										R.string.error_getting_track_metadata));
							}
						});
				}
			}
		}
	}
	
	/**
	 * Before the menu is shown, checks the submenu entries that match the stored shuffle and
	 * repeat modes. An unknown repeat mode checks OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle mode
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();

			if (subMenu != null) {
				MenuItem selectedItem = null;

				switch (getShuffleMode()) {
				case SEQUENTIAL:
					selectedItem = subMenu.findItem(R.id.shuffle_mode_off);
					break;
				case SHUFFLE:
					selectedItem = subMenu.findItem(R.id.shuffle_mode_on);
					break;
				}

				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		// Repeat mode
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();

			if (subMenu != null) {
				MenuItem selectedItem = null;

				switch (getRepeatMode()) {
				case OFF:
					selectedItem = subMenu.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					selectedItem = subMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					selectedItem = subMenu.findItem(R.id.repeat_mode_all);
					break;
				default:
					selectedItem = subMenu.findItem(R.id.repeat_mode_off);
					break;
				}

				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
	    // Maps request codes to sound types as requestWritePermission does: 1 to 1, 2 to 2 and 3
	    // to 4. A denied or empty result sets nothing. The codes are reset afterwards for every
	    // request, including ones passed to super.
	    switch (requestCode) {
	    case 1:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionCode, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionCode,
					2);
			}
			break;
		case 3:
			if (grantResults.length > 0 &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionCode,
					4);
			}
			break;
	    default:
	        super.onRequestPermissionsResult(
	        	requestCode, permissions, grantResults);
	        break;
	    }

		pendingRequestCode = -1;
		pendingPermissionCode = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only lists backed by the manager are refreshed on return. EXPANDED expands again, SAVED
		// loads with a 24-hour max age, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			// Reload or expand the playlist depending on its state
			PlaylistStatus status = Audio269657_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	
	// Save whether we are retaining the instance so we do not save state for
	// this instance
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The keys written here are the ones onCreate reads back. The scroll position is stored only
	 * while dialog 2 is showing; otherwise onCreate defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Store track info being processed (if any)
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		// Store details of most recent bad Shoutcast stream
		outState.putString("LastBad7Html", lastBadHtml);

		// Store track info dialog
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// Set scroll position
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
		outState.putString("TrackInfoDescription",
			trackInfoDescription);

		// Store whether refresh spinner should be started
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Store current status text
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds both services and registers the receivers each time the screen starts, guarded so a
	 * repeated start without onStop does not do either twice. While the service is not yet
	 * connected, refreshSeekBar leaves the bar disabled, and onServiceConnected calls it again
	 * once bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// Read the player state
		playerType = PodcastPreferences.getPlayerType(this);
			
		// Start the playlist service
		if ((!serviceBound) && (!bindRequested)) {
			// The bind uses a START action intent with player type 0. BIND_AUTO_CREATE creates the
			// service if it is not running.
			bindRequested = true;
			Intent intent = new Intent(
				"com.velvavo.lgusndapplroffln.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra(
				"com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE",
				0);
			bindService(intent,
				playlistConnection,
				Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class),
				cacheConnection,
				Context.BIND_AUTO_CREATE);
		}
	
		// Register service receivers
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter =
				new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction(
				"com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
	
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver,
						audioIntentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(
							"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter(
					"com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				registerReceiver(playlistReceiver,
						playlistIntentFilter);
		}

		refreshSeekBar();
	}

	/**
	 * Stores the first fully visible row (-1, when no row is fully visible, becomes 0), plus the
	 * playlist's playback state and current index. They go to this activity's own preferences
	 * file, separate from the AudioActivity file that holds the modes.
	 */
	private void savePreferences() {
		// Get the scroll position
		
		if (layoutManager != null) {
			int currentIndex =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (currentIndex == -1)
				currentIndex = 0;
	
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentIndex);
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
	protected void onStop() {
		super.onStop();
		
		// The list is saved on stop only when it is backed by the manager and the manager is not
		// already saving or expanding.
		if (playlistExpandable &&
			!Audio269657_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		// The cache pass is cancelled before the cache service is unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound) {
			unbindService(playlistConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		// Unregister service receivers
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
		
		// Clear view references
		trackTitleView = null;
		// View references are dropped so later lookups find the views again.
		seekBar = null;
		
		hideRefreshSpinner();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * If the refresh item is not known yet, the request is kept in startProgressWhenReady and
	 * replayed by onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}
	
	/**
	 * Creates the adapter on first use and later swaps its playlist, then scrolls to the saved
	 * listIndex. If a refresh is pending and the service is bound, the first track may start.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio269657));
			} else {
				PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Set scroll position from saved preferences
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = 
					prefs.getInt("listIndex", 0);
				
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (refreshPending && playlist != null && audioService != null) {
				// After a refresh, play the first item of the new list
				// if the player is stopped, or paused on another list
				boolean sameList =
					playlist.isSameAs(audioService.getPlaylist());
				
				// && binds tighter than ||, so this reads as stopped, or paused on a different
				// list. Example: when paused on this same list nothing restarts, and
				// refreshPending is still cleared.
				if (audioService.isStopped() ||
					audioService.isPaused() && !sameList) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions from the adapter are ignored.
		if (index >= 0) {
			playTrack(index);

			// Log event
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a row's context menu, with the row position as every item's id and the action as its
	 * group: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected
	 * reads both back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				
				// Get track item
				if (item != null) {
					menu.setHeaderTitle(item.title);
				
					// Always add track info menu item
					menu.add(6,
						position,
						0,  		// item order
						R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(
						R.string.audio_context_menu_title);
				}
	
				// Add ringtone menu if enabled
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1,
						position,
						0,  		// item order
						R.string.audio_context_menu_ringtone);
				}
	
				// Add notification sound menu item if enabled
				if (notificationSoundEnabled) {
					menu.add(2,
						position,
						0,  		// item order
						R.string.audio_context_menu_notification_sound);
				}
	
				// Add alarm sound menu item if enabled
				if (alarmSoundEnabled) {
					menu.add(3,
						position,
						0,  		// item order
						R.string.audio_context_menu_alarm_sound);
				}
	
				// Add share menu item if enabled
				if (shareEnabled) {
					menu.add(4,
						position,
						0,				// item order
						R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = true;

		// The item id carries the row position set by onCreateItemContextMenu; -1 goes straight to
		// super.
		int position = menuItem.getItemId();
		if (position != -1) {
			// The group selects the action. Groups 1 to 3 check write-settings access first and
			// otherwise go through the settings screen. Groups 11 to 19 act on playback or the
			// cache for the row.
			switch (menuItem.getGroupId()) {
			case 14:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Example: ringtone on row 5 with settings access calls requestWritePermission(1, 5),
			// which ends in setAsRingtone(5, 1).
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings())
						requestWritePermission(1, position);
					else
						requestSettingsPermission(1, position);
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(2, position);
					} else {
						requestSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings())
						requestWritePermission(3, position);
					else
						requestSettingsPermission(3, position);
				}
				break;
			// Uses the bound cache service directly, or sends a DOWNLOAD intent with AUTOPLAY true
			// when it is not bound. Group 12 does the same with autoplay false.
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem cacheItem =
						playlist.getItem(position);
					
					if (cacheItem != null &&
						cacheItem.isDownloadable() &&
						!cacheItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(
								cacheItem.uri,
								false, true);
						} else {
							Intent intent = new Intent(
									"com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI",
								cacheItem.uri);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY",
								true);
							startService(intent);
						}

						// Log event
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// Download without playing
				if (playlist != null) {
					AudioItem cacheItem =
						playlist.getItem(position);
					
					if (cacheItem != null &&
						cacheItem.isDownloadable() &&
						!cacheItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(
								cacheItem.uri,
								false, false);
						} else {
							Intent intent = new Intent(
									"com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI",
								cacheItem.uri);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY",
                                false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem cacheItem =
						playlist.getItem(position);
					
					if (cacheItem != null)
						cacheService.deleteCachedFile(cacheItem.uri);
				}
				break;
			// Pauses only when this list is the service's and the row is its current track; group
			// 17 applies the same test before stopping.
			case 16:
				if (audioService != null &&
					playlist != null) {
					if (playlist.isSameAs(
						audioService.getPlaylist())) {
						// Pause the track if it is the current one
						if (playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
													
							Intent intent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case 17:
				if (audioService != null &&
						playlist != null) {
					if (playlist.isSameAs(
						audioService.getPlaylist())) {
						// Stop the track if it is the current one
						if (playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							
							Intent intent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			// Rewinds the row. When it is the current track, the service seeks to 0 and, with a
			// cache binding, the row's cache progress is set to 0. Other rows only get the cache
			// reset.
			case 18:
				if (audioService != null &&
					playlist != null) {
					boolean isCurrent = playlist.isSameAs(
						audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					
					if (isCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						// Set service player to the start of the track
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(
								playlist.getUri(position),
								0);
						}

						// Notify adapter of updated playlist
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						if (cacheService != null) {
							cacheService.setProgress(
								playlist.getUri(position),
								0);
							
							// Notify adapter
							RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem cacheItem =
						playlist.getItem(position);

					if (cacheItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(cacheItem.uri);
						} else {
							Intent intent = new Intent(
									"com.velvavo.lgusndapplroffln.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI",
								cacheItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// Stores the row's item and opens the progress dialog, whose onPrepareDialog starts
			// the fetch.
			case 6:
				if (playlist != null) {
					AudioItem item =
						playlist.getItem(position);
					if (item != null) {
						if (item.type.isLive()) 
							pendingTrackItem = item;
						else
							pendingTrackItem = item;
						showDialog(3);
					}
				}
				break;
			// Shares a line built by describeTrack for the row. A missing list or item shows an
			// error toast instead.
			case 4:
				if (shareEnabled) {
					Intent shareSongIntent = null;
					if (playlist != null) {
						AudioItem item =
							playlist.getItem(position);
						if (item != null) {
							// Share song playing Intent
							String checkTypes = describeTrack(item);

							String tagText = checkTypes;

							if (tagText == null)
								tagText = "";

							if (tagText.length() == 0) {
								tagText = getString(R.string.listening_to,
									AppInfo.getAppName(this, appLabelRes));
							}
	
							shareSongIntent = new Intent(Intent.ACTION_SEND);
							shareSongIntent.setType("text/plain");
							shareSongIntent.putExtra(Intent.EXTRA_TEXT, tagText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
					if (shareSongIntent != null)
						startActivity(shareSongIntent);
				}
				break;
			default:
				handled = super.onContextItemSelected(menuItem);
				break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Reads REPEAT_MODE from the shared AudioActivity preferences, with OFF when unset, and
	 * valueOf throws on an unknown stored name. Since valueOf never yields null, the playlist,
	 * service and OFF fallbacks run only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		// Load repeat mode
		SharedPreferences prefs = getSharedPreferences(
				"com.velvavo.lgusndapplroffln.AudioActivity",
				Context.MODE_PRIVATE);

		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name()));
		
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE with a default of SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
		// Load shuffle mode
		SharedPreferences prefs = getSharedPreferences(
				"com.velvavo.lgusndapplroffln.AudioActivity",
				Context.MODE_PRIVATE);

		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}

	/**
	 * Sets the local current index, then plays the adapter's item at that position through the
	 * service. Nothing plays without an adapter, an item or a service, but the local index has
	 * still moved.
	 */
	private void playTrack(int position) {
		// Get position
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// Find the line item in the adapter
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter's item is checked, not the playlist's, so the adapter decides whether the
        // position can be played.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if (item != null) {		
			// Launch play service
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX",
					position);
				startService(intent);
				
				// Clearing trackTitleView makes the next refreshSeekBar rewrite the now playing
				// text.
				trackTitleView = null;
				
				// When not bound, the play intent is reused to bind, and onServiceConnected
				// refreshes the seek bar later.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent,
						playlistConnection,
						Context.BIND_AUTO_CREATE);
				} else {
					refreshSeekBar();
				}
			}
		}
	}

	/**
	 * Asks the manager to rebuild the list from the resource arrays. A list built from an expander
	 * with no tracks added, carrying this screen's id, source and modes, goes into the manager's
	 * static slot. The array ids and file name go in the intent, with a request to save after
	 * expanding. The PLAYLIST_EXPANDED broadcast delivers the result.
	 */
	private void expandPlaylist() {
		// Refresh list
		Intent intent = new Intent(
				"com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio269657_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);

		expander.id = "Audio269657" + "/playlist_" + 752433 +
			"_" + 544913 + "_" + 269657;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		
		// The slot is filled before the service is started.
		Audio269657_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio269657_track_files);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio269657_track_titles);
		intent.putExtra(
				"com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio269657_track_descriptions);
				intent.putExtra(
				"com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio269657_track_types);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
				"Audio269657_playlist.json");
		intent.putExtra(
				"com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		// Display spinner
		showRefreshSpinner();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio269657_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returns audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Saves the current list to Audio269657_playlist.json through the manager; the list is put in
	 * its static slot before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.action.SAVE",
				null, this, Audio269657_PlaylistManager.class);

		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
				"Audio269657_playlist.json");
		Audio269657_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Asks the manager to load the saved list, passing maxAgeMillis as the maximum age. The
	 * playlist receiver adopts the list on PLAYLIST_LOADED and starts an expansion on
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.velvavo.lgusndapplroffln.Audio269657.PlaylistManager.action.LOAD",
				null,
				this,
				Audio269657_PlaylistManager.class);

		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
				"Audio269657_playlist.json");			
		intent.putExtra(
				"com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);	
				
		startService(intent);
	}

	/**
	 * Looks the view up once and keeps it; when no view exists the text is dropped.
	 */
	private void setCurrentTime(String timeString) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}
	
	private void setTotalTime(String timeString) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}
	
	/**
	 * First step when writing system settings is not allowed. After the user agrees, the system
	 * write-settings screen for this package opens with request 50, and onActivityResult continues
	 * with the stored codes.
	 */
	private void requestSettingsPermission(int requestCode, int permissionCode) {
		pendingRequestCode = requestCode;
		pendingPermissionCode = permissionCode;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent writeSettingsIntent =
									new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							writeSettingsIntent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
							startActivityForResult(writeSettingsIntent,
									50);
							break;
						default:
							pendingRequestCode = -1;
							pendingPermissionCode = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
					}
				});
	}
	
	/**
	 * Below Android M (API 23) there is no separate write-settings permission, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	/**
	 * A start colour of -1 leaves the control bar background as it is. The end colour goes to
	 * applyThemeColors, where -1 means the theme's colour is used.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleStartColor,
			int titleEndColor) {
		if (titleStartColor != -1) {
			toolbarColor = titleStartColor;

			// Update control bar
			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(titleEndColor);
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
        setContentView(R.layout.audio_main);
	}
}
