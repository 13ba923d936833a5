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
 * Serves as the click listener for the control buttons and as the item click and context menu
 * listener of its own PlaylistAdapter, which refreshPlaylistAdapter creates with this activity
 * passed into its constructor.
 */
public class Audio269663 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
				   PlaylistAdapter.ItemContextMenuListener
{
	//
	// PRIVATE CONSTANTS
	//

	private static final int PLAYLIST_EXPIRES_MILLISECS             = 0;                   // reload every time

	/**
	 * Actions for intents started on Audio269663_PlaylistManager: expand builds the playlist from
	 * the resource arrays named in its extras, load reads the saved playlist file subject to a
	 * maximum age in milliseconds, and save writes the playlist registered with the manager.
	 */
	private static final String PLAYLIST_EXPAND_ACTION              = "com.velvavo.lgusndapplroffln.Audio269663.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_LOAD_ACTION                = "com.velvavo.lgusndapplroffln.Audio269663.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_SAVE_ACTION                = "com.velvavo.lgusndapplroffln.Audio269663.PlaylistManager.action.SAVE";

	/**
	 * Broadcasts the manager sends back; onStart registers PlaylistManagerReceiver for all five,
	 * and on NOT_LOADED the receiver falls back to expanding the playlist from resources.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST           = "com.velvavo.lgusndapplroffln.Audio269663.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST       = "com.velvavo.lgusndapplroffln.Audio269663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST            = "com.velvavo.lgusndapplroffln.Audio269663.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_BROADCAST         = "com.velvavo.lgusndapplroffln.Audio269663.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR_BROADCAST            = "com.velvavo.lgusndapplroffln.Audio269663.PlaylistManager.broadcast.ERROR";

	//
	// PRIVATE VARIABLES
	//

	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * passes it this activity and a style name.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Background color of the music controls, set only by onToolbarSwatchReady when a swatch color
	 * other than -1 arrives.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is absent; saved across
	 * recreation and compared with the no_track string to decide whether a stop should clear the
	 * title.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected from the binder and cleared only in onDestroy;
	 * onServiceDisconnected clears just serviceBound, so this reference can outlive the binding.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between the cache connection callback and onStop or a disconnect; onStart binds the
	 * cache service only while this is false.
	 */
	private boolean cacheServiceBound;
	/**
	 * Cache service instance from the binder; CacheStateTask and the context menu download, delete
	 * and restart actions use it directly when set, and the download and delete actions fall back
	 * to starting the service by intent when it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Created anew on each cache connection and cancelled in onStop, which makes its loop stop at
	 * the next item check.
	 */
	private CacheStateTask cacheStateTask;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The texts shown by the track info dialog and its scroll offset, filled by showTrackInfo or
	 * the track info listener, saved in onSaveInstanceState and restored in onCreate so the dialog
	 * can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info dialog 3 is fetching; a non-null value restored in onCreate means a fetch
	 * was under way, which makes onCreate load the playlist with a zero maximum age.
	 */
	AudioItem trackInfoItem;
	/**
	 * Background fetch started by onPrepareDialog for dialog 3; cancelling that progress dialog
	 * and onDestroy cancel it, and showTrackInfo and the track info listener clear it once a
	 * result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because it may be read across threads; isNewBadHtml compares a live item's uri with
	 * it, and on a match dialog 3 shows the item's own data without a network fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that must be expanded; it selects the
	 * loading path in onCreate and gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once the service and playlist are both ready; onCreate
	 * sets it false and the two places that act on it clear it afterwards.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;

	/**
	 * Found in onCreate; several methods call getAdapter on it without a null check, so they rely
	 * on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Menu item whose action view serves as the progress indicator; null before the options menu
	 * exists or when no refresh action is needed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request to show progress made before refreshItem existed; onCreateOptionsMenu
	 * honors it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The activity's playlist; it may be the same instance the service holds, after
	 * onServiceConnected adopts the service's copy or after it is handed to the service.
	 */
	private Playlist playlist;

	/**
	 * Only cleared, on cache disconnect, in the shown code.
	 */
	private CacheSession cacheHelper;

	/**
	 * Its maximum is the service's duration and its progress the service's position, in the same
	 * units passed to TimeFormatter.format and seekTo; onStop drops the reference and
	 * updateSeekBar finds the view again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo and the share actions use it to
	 * name the app when a track gives no description.
	 */
	int appLabelRes = -1;

	/**
	 * Request code 1, 2 or 3 for ringtone, notification or alarm, and in pendingRequestType the
	 * playlist index of the chosen track; -1 in both means nothing pending, and every outcome of
	 * the permission dialogs resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the shown text instead of queuing
	 * another toast.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors in onCreate and again when the toolbar swatch is ready; accent
	 * tints the main controls, tint the shuffle and repeat indicators.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	/** Flag set when the player service has been bound to the activity. */
	private boolean serviceBound = false;
	/**
	 * Set when a bind to the player service is requested so onStart does not bind twice while the
	 * connection is pending; onStop resets it only if the binding completed.
	 */
	private boolean serviceBinding = false;

	/** Which context and options menu entries are enabled. */
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Flags that gate the context menu entries and their handlers; shareActionEnabled instead
	 * decides whether the toolbar share item is kept or removed.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Flipped on every blink tick; while false the tick hides the current time view and while true
	 * it shows it, so the view alternates starting with hidden.
	 */
	private boolean pendingPlaybackRestore = false;
	/**
	 * Created with the activity, so posted runnables run on its thread; background result
	 * callbacks use it to change dialogs there.
	 */
	private final Handler handler = new Handler();

	/** Saved device rotation. */
	private int displayRotation = -1;

	/**
	 * A separate thread to check and update the cache load indicators.
	 */
	final class CacheStateTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground dereferences it without a check.
		 */
		Audio269663 owner;

		/**
		 * Runs off the UI thread and walks every playlist item, bringing the cache service's
		 * record of each one in line with the disk and with the player; it reads the owner's
		 * fields while the UI thread may change them.
		 */
		@Override
		protected final Object doInBackground(final Object [] params)
		{
			// True when any cache record changed, which makes onPostExecute redraw the list.
			boolean refresh;

			if (owner.playlist != null && owner.audioCacheService != null)
			{
				final boolean storageAvailable = CacheSettings.isCacheEnabled();
				final boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					// The playlist counts as active only when the service plays a playlist with
					// the same identity; otherwise an empty item stands in and every state change
					// below that needs the current item is skipped.
					final boolean isActive = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					final AudioItem currentItem = (isActive ? owner.audioService.getCurrentItem() : AudioItem.empty());
					final int count = owner.playlist.size();
					refresh = false;

					// Cancellation is checked before each item, so cancel in onStop ends the walk
					// at the next item.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						final AudioItem audioItem = owner.playlist.getItem(i);

						if (audioItem != null)
						{
							final String url = audioItem.uri;
							final boolean isCurrent = audioItem.matches(currentItem);

							// Only items the cache service already tracks are reconciled;
							// untracked items can still get a playback state in the block further
							// down.
							if (owner.audioCacheService.hasItem(url))
							{
								final CacheItem cacheItem = owner.audioCacheService.getItem(url);

								// the cached file is gone or unreachable
								if (cacheItem.downloaded && !(storageAvailable && owner.isCachedFileOnDisk(url)))
								{
									owner.audioCacheService.setDownloaded(url, false);
									refresh = true;
								}

								// The state is read after the downloaded flag may have been
								// cleared, so a file that vanished still keeps its queue or
								// playback state.
								final CacheItem.CacheState state = cacheItem.state;

								// Queued items start downloading only when auto download is
								// enabled, and only if downloadable and not live; the two false
								// flags match the download-only context menu action.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLive())
									{
										owner.audioCacheService.download(audioItem.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!isActive || !isCurrent))
								{
									// A record left as playing or streaming for an item that is no
									// longer the service's current one is reset to STOPPED, so the
									// row stops showing it as playing.
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}

							// For the current item of the active playlist, the service's live
							// state overwrites the record: STREAMING or PLAYING while playing,
							// depending on isStreaming, and PAUSED while paused; a stopped service
							// leaves the record alone.
							if (isActive && isCurrent)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										refresh = true;
									}
									else
									{
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										refresh = true;
									}
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player only the downloaded-flag check runs, since no item can be
					// current.
					final int count = owner.playlist.size();
					refresh = false;

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						final AudioItem audioItem = owner.playlist.getItem(i);

						if (audioItem != null)
						{
							final String url = audioItem.uri;

							if (owner.audioCacheService.hasItem(url) && owner.audioCacheService.getItem(url).downloaded &&
									!(storageAvailable && owner.isCachedFileOnDisk(url)))
							{
								owner.audioCacheService.setDownloaded(url, false);
								refresh = true;
							}
						}
					}
				}
			}
			else
			{
				if (owner.playlist != null)
				{
					final AudioCacheService cacheService = owner.audioCacheService;
				}

				// Nothing can change without both a playlist and the cache service, so no redraw
				// is requested.
				refresh = false;
			}

			// The task is a raw AsyncTask, so the flag travels as an Object and onPostExecute
			// casts it back.
			return new Boolean(refresh);
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			final Boolean refresh = (Boolean)result;

			// Runs on the UI thread; a task cancelled after finishing its loop does not redraw,
			// and a missing list view is tolerated.
			if (!isCancelled() && refresh && owner.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Receiver for notifications from the media player service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Receives the player service broadcasts registered in onStart; every action is
			// ignored unless this activity's playlist is the one the service plays.
			final String action = intent.getAction();

			if (isCurrentPlaylistActive())
			{
				if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action))
				{
					final String state = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
					intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);

					// valueOf throws if the STATE extra is missing or is not an AudioService.PlaybackState
					// name.
					switch (AudioService.PlaybackState.valueOf(state))
					{
						// Preparing a track: shows the service's now-playing text, shows the pause
						// button, stops blinking and resets the time display to 0:00.
						case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);
							stopBlinking();

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							break;
						}

						// On stop the title is cleared unless it already shows the no_track text,
						// so a no-track notice survives.
						case Stopped:
						{
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();

							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}

							break;
						}

						// updateSeekBar re-reads duration and position and, while playing,
						// schedules progressUpdater one second later, which then keeps itself
						// running.
						case Playing:
						{
							tracePlaybackStart();
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						}

						// Paused playback shows the play button and blinks the current time view
						// through blinkTimer.
						case Paused:
						{
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						}

						default:
						{
							break;
						}
					}

					// Every state change redraws all rows so each row's playback indicator follows
					// the service.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position extra defaults to 0 when absent; the seek bar and the time
						// text are both set from it.
						final int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						traceProgress();
					}
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					traceNowPlaying();
					String text = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");

					// An empty or absent text shows the no_track string; a real text is replaced
					// by an empty one when the service is stopped and the title shows something
					// other than no_track.
					if (text != null && text.length() != 0)
					{
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
					else
					{
						text = getString(R.string.no_track);
					}

					setTrackTitle(text);
				}
				else if (!"com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action) &&
						"com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action))
				{
					// TRACK_CHANGED falls through with no effect; an ERROR broadcast shows its
					// message in the title area, and a missing message leaves the title as it was.
					final String message = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");

					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if (!"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			shouldAutoplay();
		}
	}

	/**
	 * Receiver for notifications from the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Becomes false when the loaded or expanded playlist must not replace what the service
			// plays.
			boolean updateService = true;
			final String action = intent.getAction();

			if (PLAYLIST_LOADED_BROADCAST.equals(action))
			{
				// && binds tighter than ||, so the service is left alone when there is no service,
				// or when it holds a non-null playlist with a different identity; a service
				// without a playlist does receive the new one.
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					updateService = false;
				}

				// The modes come from preferences, so the user's last choice overrides whatever
				// modes were stored in the loaded playlist.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio269663_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					// The field is replaced before updateServicePlaylist runs, so inside it the
					// comparison with this.playlist already sees the new instance.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateIndicators();
					// The loaded playlist is saved again right away, which also registers it as
					// the manager's current playlist.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					tracePlaybackStart();
					updateSeekBar();
					traceProgress();

					if (audioService != null && isCurrentPlaylistActive() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}

					shouldAutoplay();
				}
			}
			else if (PLAYLIST_NOT_LOADED_BROADCAST.equals(action))
			{
				// No saved playlist could be used, so it is rebuilt from the resource arrays; the
				// manager saves it after expanding.
				expandPlaylist();
			}
			else if (PLAYLIST_EXPANDED_BROADCAST.equals(action))
			{
				// Same rule as for a loaded playlist; no explicit save follows because the expand
				// intent asked the manager to save after expanding.
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					updateService = false;
				}

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist expandedPlaylist = Audio269663_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateIndicators();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					shouldAutoplay();
				}

				// The progress indicator stops even when the manager returned no playlist.
				stopRefreshProgress();
			}
			else if (!PLAYLIST_SAVED_BROADCAST.equals(action) && PLAYLIST_ERROR_BROADCAST.equals(action))
			{
				// PLAYLIST_SAVED needs no action; for an error only ERROR_EXPANDING stops the
				// progress indicator, and valueOf throws if the status extra is not a
				// PlaylistStatus name.
				final String statusName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Defines callbacks for incoming requests from the music player service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder)
		{
			// The binder carries a reference to the running service, which is read directly rather
			// than through messages.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			traceProgress();

			// A service that is already paused when the activity binds makes the time view blink
			// at once.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				final Playlist activePlaylist = audioService.getPlaylist();

				// When the service holds a non-empty playlist with the same identity, the activity
				// adopts the service's instance so both share one object and the list shows its
				// live state; a service playing a different playlist is left alone.
				if (activePlaylist != null && activePlaylist.size() != 0)
				{
					if (playlist.isSameAs(activePlaylist))
					{
						playlist = activePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(shouldAutoplay());
						shouldAutoplay();
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(activePlaylist);
						}
					}
				}
				else
				{
					// A service with no playlist, or an empty one, receives this activity's
					// playlist with autoplay set from shouldAutoplay, which is false.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(shouldAutoplay());
				}

				shouldAutoplay();

				// A refresh requested before the service was ready starts the first track now.
				if (pendingRefresh)
				{
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	/**
	 * Defines callbacks for incoming requests from the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder)
		{
			// selectCache switches the shared cache service to this activity's cache file before
			// the state task reads records from it.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("Audio269663_cache.dat");
			// Bring the cache states of the playlist's items in line with the selected cache
			cacheStateTask = new CacheStateTask();
			cacheStateTask.owner = Audio269663.this;
			cacheStateTask.execute();
			shouldAutoplay();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName)
		{
			// The service instance is kept; only the flag is cleared, so onStart binds again.
			cacheServiceBound = false;
			cacheHelper = null;
			shouldAutoplay();
		}
	};

	/*
	 * Blink the current time view. Used by the BlinkTimer to visually indicate that playback is
	 * paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick alternates the current time view between hidden and shown while paused;
			// with no view nothing toggles.
			if (currentTimeView != null)
			{
				if (pendingPlaybackRestore)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				pendingPlaybackRestore = !pendingPlaybackRestore;
			}
		}
	});

	/*
	 * Update the play progress indicator every second. The updater is called on the UI thread.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Runs on the UI thread via seekBar.postDelayed and reposts itself every 1000 ms only
			// while the service is playing, so pausing or stopping ends the loop after one more
			// tick.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 is passed to the seek bar as is, while the time text shows
					// 0:00 instead of a formatted negative value.
					final int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					traceProgress();
				}
			}
		}
	};

	/**
	 * These helpers return fixed values; only shouldAutoplay's result is used, as the false given
	 * to setAutoPlay in onServiceConnected, and the other calls discard theirs.
	 */
	private static boolean tracePlaybackStart()
	{
		return true;
	}

	private static boolean traceProgress()
	{
		return false;
	}

	private static boolean traceNowPlaying()
	{
		return true;
	}

	private static boolean shouldAutoplay()
	{
		return false;
	}

	/**
	 * Get a string that describes a track.
	 *
	 * @param item The item to describe.
	 * @return The description string.
	 */
	private String describeTrack(AudioItem item)
	{
		// Builds "title (artist, album, year)" with empty parts left out, then appends the uri
		// when the item asks for it, and wraps the result in the listening_to format. Example:
		// title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". An item with no
		// title falls back to its uri, and a null item or one with neither gives an empty
		// description inside the format.
		String description = (item != null ? item.title : null);

		if (item != null && description != null && description.length() > 0)
		{
			final String artist = item.artist;
			final String album = item.album;
			final String year = item.year;
			final boolean hasArtist = (artist != null && artist.length() > 0);
			final boolean hasAlbum = (album != null && album.length() > 0);
			final boolean hasYear = (year != null && year.length() > 0);

			// Only the parts present are joined, and a separator precedes each part after the
			// first, so no leading comma appears.
			if (hasArtist || hasAlbum || hasYear)
			{
				description += " (";

				if (hasArtist)
				{
					description += artist;

					if (hasAlbum)
					{
						description += ", " + album;
					}

					if (hasYear)
					{
						description += ", " + year;
					}
				}
				else if (hasAlbum)
				{
					description += album;

					if (hasYear)
					{
						description += ", " + year;
					}
				}
				else if (hasYear)
				{
					description += year;
				}

				description += ")";
			}

			if (item.showsUrl())
			{
				if (description.length() > 0)
				{
					description += " ";
				}

				description += item.uri;
			}
		}
		else if (item != null && item.uri != null && item.uri.length() > 0)
		{
			// Without a title the uri alone describes the item, and the artist, album and year are
			// not shown.
			description = item.uri;
		}
		else
		{
			description = "";
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Request write permission for external storage.
	 */
	private void requestStoragePermissionFor(final int requestCode, final int type)
	{
		// The pending code and index are stored first because the rationale dialog and
		// onRequestPermissionsResult read them later rather than these arguments.
		pendingRequestCode = requestCode;
		pendingRequestType = type;

		// Check if the storage permission is already available.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// WRITE_EXTERNAL_STORAGE permission has not been granted.

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Provide an additional rationale to the user. This would happen if the user denied the
				// request previously, but didn't check the "Don't ask again" checkbox.
				showMessageDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Audio269663.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingRequestCode = -1;
										pendingRequestType = -1;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						});
			}
			else
			{
				// WRITE_EXTERNAL_STORAGE permission has not been granted yet. Request it directly.
	            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    requestCode);
			}
		}
        else
		{
			// WRITE_EXTERNAL_STORAGE permission is already available, set the sound.
			switch (requestCode)
			{
				// Permission already held: codes 1, 2 and 3 map straight to ringtone, notification
				// and alarm, and the pending request is cleared at once.
				case 1:
				{
					setItemAsSound(type, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setItemAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setItemAsSound(type, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file; maxAge is in milliseconds, where 0 makes
	 * any saved copy count as expired and 24 * 60 * 60 * 1000 = 86,400,000 allows one day. The
	 * answer arrives as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAge)
	{
		// start PlaylistManager
		final Intent intent = new Intent(PLAYLIST_LOAD_ACTION, null,
				this, Audio269663_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
				"Audio269663_playlist.json");
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Show track info in a dialog.
	 * @param item the parent item.
	 * @param metadata current metadata
	 */
	void showTrackInfo(final AudioItem item, final AudioResult metadata)
	{
		// Called from a background result callback; the task and item are cleared first so that
		// cancelling the progress dialog no longer cancels anything, and all dialog and field work
		// is posted to the handler's thread.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					final String lineEnding = System.getProperty("line.separator");

					// A null result or the shared empty result shows only the item's title;
					// otherwise a non-empty song title is appended after a blank line and the
					// status text is built from the result.
					if (metadata == null || metadata == AudioResult.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						if (metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineEnding + lineEnding + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// The status block is one string with one field per line: online or
						// offline by a non-zero status, current and unique listeners, peak,
						// maximum and bitrate.
						trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) + lineEnding +
								getString(R.string.metadata_current_listeners, metadata.currentListeners,
										metadata.uniqueListeners) +
								lineEnding +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ lineEnding + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								lineEnding +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					// Artist, album and year are blanked for this path, so onPrepareDialog hides
					// those sections; the description and a zero scroll offset come from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Dialog 2 is shown only after every field is set, because onPrepareDialog
					// reads them when the dialog appears.
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Update the shuffle status indicator.
	 *
	 * @param mode The current shuffle mode.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
	{
		// SHUFFLE keeps the current icon and tints it with the accent color; SEQUENTIAL and any
		// other mode reset the icon and use the dimmer tint.
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (indicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's, updates the indicator,
	 * stores the mode name under PLAYLIST_MODE and shows the message if it is not empty; switching
	 * to SEQUENTIAL changes only the mode field and does not reorder either playlist here.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
	{
		// update the shuffle mode of this playlist and of the playlist in the service
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		final Playlist activePlaylist = (audioService != null ? audioService.getPlaylist() : null);

		if (activePlaylist != null)
		{
			activePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist is shuffled separately only when its order differs from
				// the local one, so the two are not shuffled twice when they already hold the same
				// order.
				if (playlist == null || !activePlaylist.hasSameOrder(playlist))
				{
					activePlaylist.shuffle();
				}
			}
		}

		// update the indicator
		updateShuffleIndicator(mode);

		// save the setting in prefs
		final SharedPreferences settings = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity",
				MODE_PRIVATE);

		if (settings != null)
		{
	      	final SharedPreferences.Editor editor = settings.edit();

	      	if (editor != null)
			{
				// commit writes synchronously, so getShuffleMode reads the new value at once.
				editor.putString("PLAYLIST_MODE", mode.name());
		      	editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Update the repeat status indicator.
	 *
	 * @param mode The current repeat mode.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode)
	{
		// OFF and any other mode show the plain icon in the tint color; ONE_TRACK shows the
		// single-track icon and ALL_TRACKS the plain icon, both in the accent color.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (indicator != null)
		{
			switch (mode)
			{
				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Mirrors setShuffleMode for repeat: the service, the local playlist, the indicator and the
	 * REPEAT_MODE preference are updated, with no reordering involved.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
	{
		// update the repeat mode in the service and in this playlist
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// update the indicator
		updateRepeatIndicator(mode);

		// save the setting in prefs
		final SharedPreferences settings = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity",
				MODE_PRIVATE);

		if (settings != null)
		{
	      	final SharedPreferences.Editor editor = settings.edit();

	      	if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
		      	editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Show a message dialog with buttons.
	 * @param message the message to display
	 * @param listener the click listener
	 * @param cancelListener the cancel listener
	 */
	private void showMessageDialog(final String message,
			final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing without a button calls the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Update the play and pause buttons based on the current player state.
	 */
	private void updatePlayPauseButtons(final boolean playing)
	{
		// The pause button shows only while playing and this playlist is the active one; in every
		// other case the play button shows, so exactly one of the two is visible when both exist.
		final boolean isCurrentTrack = (playing && isCurrentPlaylistActive());

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isCurrentTrack)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isCurrentTrack)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Check if the cached copy of a track exists on disk.
	 */
	private boolean isCachedFileOnDisk(final String url)
	{
		// Short-circuits on a missing cache service or empty url, so getPath is only asked about a
		// real url.
		return (audioCacheService != null && url != null && url.length() > 0 &&
				new File(audioCacheService.getPath(url)).exists());
	}

	private boolean isNewBadHtml(final String url)
	{
		// A null url is never treated as new; any other url counts as new unless it equals
		// lastBadHtml.
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Request app settings permission.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int type)
	{
		// On Android 6 and later, writing a system sound needs the write settings permission,
		// which is granted on a system settings screen rather than through a runtime dialog.
		pendingRequestCode = requestCode;
		pendingRequestType = type;

		// Explain why the permission is needed before opening the system settings.
		showMessageDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Result code 50 is matched in onActivityResult, which then continues with
						// the storage permission step using the pending values.
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	/**
	 * Update the service playlist with a newly loaded playlist, keeping the current track.
	 */
	private void updateServicePlaylist(final Playlist newPlaylist)
	{
		// Hands a freshly loaded playlist to the service while keeping its current track. If the
		// service's playlist is a different instance with a different identity, it returns without
		// handing over anything. Otherwise the service's own current index is reused when it still
		// names the service's current item; failing that, the item is looked up in the new list,
		// first as an item and then by uri. Example: the index is -1 and the current track sits at
		// position 5 of the new list, so the new list's index becomes 5.
		if (audioService != null && newPlaylist != null)
		{
			final Playlist activePlaylist = audioService.getPlaylist();

			if (activePlaylist != null)
			{
				// Called before the comparisons on every path where the service already has a
				// playlist.
				Playlist.prepare();

				// When the service already holds the activity's instance no index mapping is
				// needed.
				if (!activePlaylist.isSameInstance(playlist))
				{
					if (!activePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Starts from the service's own index; it is replaced only when it is -1 or no
					// longer names the service's current item.
					int index = activePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index),
							audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The playback state is copied so rows and saved state show what the service is
				// doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// The service receives the playlist even when it had none before, and always restarts
			// from index 0 of its own bookkeeping.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Show a message using a toast.
	 *
	 * @param message The message to show, or null or empty for no message.
	 */
	private void showToast(final String message)
	{
		if (message != null && message.length() > 0)
		{
			// The toast is created once with empty text and reused for every later message.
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

	/**
	 * Apply colors to controls.
	 */
	private void applyThemeColors(final int swatchColor)
	{
		// -1 means no swatch color: the accent becomes the primary text color of the toolbar
		// theme, and if no toolbar theme resolves the accent keeps its previous value. A real
		// swatch color is used as the accent directly.
		if (swatchColor == -1)
		{
			// use theme accent color
			final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeId != 0)
			{
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			accentColor = swatchColor;
		}

		// tintColor is the same as accentColor unless the toolbar theme adjusts it
		tintColor = accentColor;

		// The tint starts equal to the accent and becomes the toolbar theme's secondary text
		// color, derived from the accent, when that theme exists.
		final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeId != 0)
		{
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}

		// Local variables shadow the button fields here; only the views found now are tinted.
		ImageView playButton = (ImageView)findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);

		if (title != null)
		{
			title.setTextColor(accentColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);

		if (currentTime != null)
		{
			currentTime.setTextColor(accentColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);

		if (prev != null)
		{
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(R.id.next);

		if (next != null)
		{
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffle != null)
		{
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeat != null)
		{
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTime = (TextView)findViewById(R.id.time_total);

		if (totalTime != null)
		{
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Set an item in the playlist as a ringtone or notification sound.
	 */
	private void setItemAsSound(final int index, final int type)
	{
		// index is a playlist position and type a RingtoneManager constant; the actual change is
		// done by SetRingtoneService, which this method starts with the item, the playlist folder
		// and the type. Each failure shows a long toast instead.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}

				if (item != null)
				{
					// Live streams cannot become sounds; getSoundTypeName names the requested kind
					// in the message.
					if (item.type.isLive())
					{
						Toast.makeText(Audio269663.this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						// Only the ringtone is refused on devices without telephony; notification
						// and alarm sounds proceed.
						if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(Audio269663.this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							final Intent intent = new Intent(Audio269663.this, SetRingtoneService.class);
							intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(Audio269663.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio269663.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio269663.this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set the text for the total time view.
	 *
	 * @param time The time to show.
	 */
	private void setTotalTime(final String time)
	{
		// The view is looked up lazily and kept, so later calls skip findViewById.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Start playing track in the playlist.
	 *
	 * @param position The zero-based index of the track to play.
	 */
	private void playTrackAt(final int position)
	{
		// Marks the position as current, then asks the service to play it; nothing is sent unless
		// the adapter has an item at that position and the service object exists.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = (adapter != null ? adapter.getItem(position) : null);

		if (item != null && audioService != null)
		{
			// The service is given this playlist with autoplay off before the play intent, so the
			// index in the intent refers to this list.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// The play action string comes from the service, and the track index travels as an
			// intent extra.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updateSeekBar look it up again and refresh the
			// title from the service.
			titleView = null;

			// A service object that exists while serviceBound is false, for example after a
			// disconnect, is bound again with the same intent; otherwise the seek bar is refreshed
			// at once.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Set the text for the current time view.
	 *
	 * @param time The time to show.
	 */
	private void setCurrentTime(final String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Get the event name suffix for statistics tracking.
	 *
	 * @return The event name.
	 */
	private static String getEventName()
	{
		// Yields "audio_event"; callers discard the value.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Get the name of a sound type for display to the user.
	 *
	 * @param type The sound type, e.g. RingtoneManager.TYPE_RINGTONE
	 * @return The localized and human-readable name of the sound type.
	 */
	private String getSoundTypeName(final int type)
	{
		// Maps the three RingtoneManager types to display names and throws
		// IllegalArgumentException for any other value, so callers must pass one of those three.
		final String soundTypeName;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				soundTypeName = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				soundTypeName = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				soundTypeName = getString(R.string.alarm_sound);
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return soundTypeName;
	}

	/**
	 * Set the track title.
	 *
	 * @param text The text to show.
	 */
	private void setTrackTitle(final String text)
	{
		// statusText is recorded even when the title view cannot be found, so the text survives
		// recreation.
		statusText = text;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Expand the playlist items.
	 */
	private void expandPlaylist()
	{
		// start PlaylistManager
		final Intent intent = new Intent(PLAYLIST_EXPAND_ACTION, null,
		getApplicationContext(), Audio269663_PlaylistManager.class);

		// store the playlist in the PlaylistManager
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The expander uses the same id as the bundled path in onCreate, so isSameAs treats
		// both results as one playlist.
		expander.id = "Audio269663/playlist_752433_544913_269663";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// An expander with only identity and mode fields set is registered as the manager's
		// current playlist, then the intent tells the manager which resource arrays supply the
		// tracks; the result comes back as an EXPANDED or error broadcast.
		Audio269663_PlaylistManager.setCurrentPlaylist(expander.build());

		// expand the playlist in a separate task
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio269663_track_files);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio269663_track_titles);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio269663_track_descriptions);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio269663_track_types);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
				"Audio269663_playlist.json");
		// The manager saves after expanding, so the EXPANDED handler does not save again.
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// start the progress indicator
		startRefreshProgress();
	}

	/**
	 * Refresh the list when made visible.
	 */
	private void refreshPlaylistAdapter()
	{
		// The adapter is created once and afterwards only receives the new playlist, so scroll
		// state and listeners attached to it stay in place.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio269663));
			}
			else
			{
				final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			final SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null)
			{
				// Restores the list position that savePlaybackState stored in this activity's own
				// preferences; 0 when none was saved.
				final int position = settings.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(position);
				}
			}

			// A pending refresh starts the first track only while the service is stopped, or is
			// paused on another playlist.
			if (pendingRefresh && playlist != null && audioService != null)
			{
				// The checks run only when the service and playlist both exist; otherwise the
				// pending refresh stays set for onServiceConnected.
				final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				final boolean isPaused = (audioService.isPaused() && !isCurrentPlaylist);

				if (audioService.isStopped() || isPaused)
				{
					playTrackAt(0);
				}

				pendingRefresh = false;
			}
		}
	}

	/**
	 * Reads the repeat mode from preferences with OFF as default; valueOf throws if an unknown
	 * name was stored. The playlist, the service and OFF are consulted only when the preferences
	 * object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		final SharedPreferences settings = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity",
				MODE_PRIVATE);

		if (settings != null)
		{
			mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getRepeatMode();
				}
				else
				{
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * Get the shuffle mode. The mode is stored in a preference and in the Playlist instance.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as default.
		Playlist.ShuffleMode mode = null;
		final SharedPreferences settings = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity",
				MODE_PRIVATE);

		if (settings != null)
		{
			mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getShuffleMode();
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	/**
	 * Called from onPause and before a refresh; writes nothing when the list has no layout
	 * manager.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is completely visible, and 0 is stored instead so the restore
			// scrolls to the top.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisiblePosition == -1)
			{
				firstVisiblePosition = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);

					if (playlist != null)
					{
						// The player state is stored by enum name and the current index as is, -1
						// included.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Determine if the current playlist is active.
	 */
	private boolean isCurrentPlaylistActive()
	{
		// Compares by playlist identity, not by instance, so a reloaded copy of the same playlist
		// still counts as active.
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Check if write settings permission is granted.
	 *
	 * @return True if the permission is granted.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		// Below Android 6 the write settings permission needs no runtime grant, so the check
		// passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Stop blinking the current time view and leave it visible.
	 */
	private void stopBlinking()
	{
		// Leaves the view visible whatever phase the blink was in; pendingPlaybackRestore keeps
		// its value, so the next blink continues from there.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPhoneAvailable()
	{
		final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is treated as a phone being present.
		return (manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Start the progress wheel in action bar.
	 */
	private void startRefreshProgress()
	{
		// Without the menu item the request is remembered and replayed by onCreateOptionsMenu.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stop the progress wheel in action bar.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		// Clears the remembered request too, so a later menu creation does not restart the
		// progress.
		startProgressWhenReady = false;
	}

	/**
	 * Reset the seek bar and current time to the start.
	 */
	private void resetProgress()
	{
		// Reuses the cached seek bar if present; the time text is reset even when no seek bar
		// exists.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Update and initialize the seek bar.
	 */
	private void updateSeekBar()
	{
		// Always looks the view up again, because onStop drops the reference and the controls may
		// have been re-inflated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// The bar is disabled unless the service plays this playlist, so users cannot seek
			// another playlist's track from here.
			if (audioService == null || !isCurrentPlaylistActive())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// initialize seek bar
					seekBar.setMax(audioService.getDuration());

					// The title is filled from the service only when no title view is cached,
					// which playTrackAt and onStop arrange by clearing it.
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// initialize current time
					final int position = audioService.getPosition();

					// A position or duration of -1 shows 0:00 instead of a formatted negative
					// time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// initialize total time
					final int duration = audioService.getDuration();

					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Starts the once-per-second updater, which keeps rescheduling itself while
					// playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener replaces the previous one on each call; only user drags seek, and
				// only when this playlist is active, though the time text follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistActive())
							{
								audioService.seekTo(progress);
							}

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

				// Brings the play and pause buttons in line with the service once the bar is set
				// up.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Save the playlist through PlaylistManager.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent(PLAYLIST_SAVE_ACTION, null,
		this, Audio269663_PlaylistManager.class);

		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
				"Audio269663_playlist.json");
		// The playlist must be registered with the manager before the save intent starts, since
		// the intent carries only the file name.
		Audio269663_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Start blinking the current time view.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Update the shuffle and repeat indicators from the saved modes.
	 */
	private void updateIndicators()
	{
		// Both modes are read from preferences, not from the playlist, so the indicators show the
		// saved choice.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/*
	 * (non-Javadoc)
	 * @see com.velvavo.lgusndapplroffln.PlaylistAdapter.ItemClickListener#onItemClick(int)
	 */
	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored; the two calls after playTrackAt discard their results.
		if (index >= 0)
		{
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velvavo.lgusndapplroffln.PlaylistAdapter.ItemContextMenuListener#onCreateItemContextMenu(android.view.ContextMenu,
	 * int)
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Each entry's group id is the action code handled in onContextItemSelected and its item
		// id is the track index; the ringtone entry needs telephony, and an invalid index adds no
		// entries at all.
		if (playlist != null && playlist.isValidIndex(index))
		{
			final AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isPhoneAvailable())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.velvavo.lgusndapplroffln.AndromoActivity#getActivityTitleForAnalytics()
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio269663_activity_title);
	}

	/*
	 * (non-Javadoc)
	 * @see com.velvavo.lgusndapplroffln.AndromoActivity#getActivityTypeForAnalytics()
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/*
	 * (non-Javadoc)
	 * @see com.velvavo.lgusndapplroffln.AndromoActivity#getHandleCustomWindowColor()
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.velvavo.lgusndapplroffln.AndromoActivity#getParentClassNamesArray()
	 */
	@Override
	public String [] getParentClassNamesArray()
	{
		// Returned as a string array resource that the base activity uses as its list of parent
		// class names.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/*
	 * (non-Javadoc)
	 * @see com.velvavo.lgusndapplroffln.AndromoActivity#isDetailActivity()
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.velvavo.lgusndapplroffln.AndromoActivity#isParentReachable()
	 */
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with this activity and the "material" name.
		return parentChecker.isReachable(this, "material");
	}

	/*
	 * (non-Javadoc)
	 * @see com.velvavo.lgusndapplroffln.AndromoActivity#isToolbarEnabled()
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		switch (requestCode)
		{
			case 50: // write settings permission
			{
				if (canWriteSettings())
				{
					// Back from the write settings screen: when the permission is now held and a
					// request is pending, the storage step runs with the saved code and index;
					// otherwise the pending request is dropped.
					if (pendingRequestCode != -1 && pendingRequestType != -1)
					{
						requestStoragePermissionFor(pendingRequestCode, pendingRequestType);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}

				break;
			}

			default:
			{
				break;
			}
		}

		// Every result, handled here or not, is also passed to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * (non-Javadoc)
	 * @see com.velvavo.lgusndapplroffln.AndromoActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		// A null view gets id -1 and falls through every branch.
		int viewId = (v != null ? v.getId() : -1);

		if (v != null)
		{
			if (viewId == R.id.play)
			{
				// start service
				if (audioService != null)
				{
					// Hands over the playlist, then plays its current index, or index 0 when there
					// is no playlist; nothing happens until the service is connected.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When this playlist is not the one playing, previous and next only move the local
				// current index and redraw, without starting playback.
				if (isCurrentPlaylistActive())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio269663.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isCurrentPlaylistActive())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio269663.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
				// naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v7.app.AppCompatActivity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean consume = false;
		// The item id holds the playlist index and the group id holds the action, as set in
		// onCreateItemContextMenu.
		int position = item.getItemId();

		// The group id selects the action, and a disabled action is still consumed so the base
		// class does not handle it.
		if (position != -1)
		{
			switch(item.getGroupId())
			{
				case 1: // set as ringtone
				{
					if (ringtoneMenuEnabled)
					{
						// Write settings permission is checked first; only when it is held does
						// the storage step run, otherwise the settings screen is offered and the
						// storage step follows in onActivityResult.
						if (canWriteSettings())
						{
							requestStoragePermissionFor(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
					}

					consume = true;
					break;
				}

				case 2: // set as notification sound
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionFor(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}
					}

					consume = true;
					break;
				}

				case 3: // set as alarm sound
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionFor(3, position);
						}
						else
						{
							requestWriteSettingsPermission(3, position);
						}
					}

					consume = true;
					break;
				}

				case 4: // share track
				{
					if (shareMenuEnabled)
					{
						Intent intent = null;

						if (playlist != null)
						{
							final AudioItem audioItem = playlist.getItem(position);

							if (audioItem != null)
							{
								String description = describeTrack(audioItem);

								// Falls back to naming the app when the track yields an empty
								// description.
								if (description.length() == 0)
								{
									description = getString(R.string.listening_to,
											AppInfo.getAppName(this, appLabelRes));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else
							{
								Toast.makeText(Audio269663.this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio269663.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}

					consume = true;
					break;
				}

				case 6: // track info
				{
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							final boolean isLive = audioItem.type.isLive();
							trackInfoItem = audioItem;
							// Only the item is recorded here; showing dialog 3 triggers
							// onPrepareDialog, which starts the fetch for it.
							showDialog(3);
						}
					}

					consume = true;
					break;
				}

				case 11: // download and play
				{
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(position);

						// Live and non-downloadable items are skipped; with the cache service
						// bound it downloads directly, otherwise an intent carries the uri and the
						// autoplay flag to the cache service.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);

								intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}

					consume = true;
					break;
				}

				case 12: // download only
				{
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, false);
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

					consume = true;
					break;
				}

				case 13: // cancel download
				{
					// Cancelling needs the bound cache service; there is no intent fallback for
					// this action.
					if (playlist != null && audioCacheService != null)
					{
						final AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					consume = true;
					break;
				}

				case 14: // play track
				{
					// Play track and start playback take the same route through playTrackAt.
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					consume = true;
					break;
				}

				case 15: // start playback
				{
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					consume = true;
					break;
				}

				case 16: // pause playback
				{
					if (audioService != null && playlist != null)
					{
						final Playlist currentPlaylist = playlist;
						// Pause and stop act only when this playlist is the service's and the
						// chosen row is its current index; autoplay is switched off before the
						// intent is sent.
						final boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) &&
								currentPlaylist.isCurrentIndex(position));

						if (isCurrent)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}

					consume = true;
					break;
				}

				case 17: // stop playback
				{
					if (audioService != null && playlist != null)
					{
						final Playlist audioPlaylist = playlist;
						final boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) &&
								audioPlaylist.isCurrentIndex(position));

						if (isCurrent)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							final Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}

					consume = true;
					break;
				}

				case 18: // restart from the beginning
				{
					if (audioService != null && playlist != null)
					{
						boolean refresh = false;
						final boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position));

						if (isCurrent)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							// For the current track the player seeks to the start; for any track
							// the cache's saved progress is reset to 0 when the cache service is
							// bound, and the rows are redrawn if anything changed.
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}

							refresh = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(position), 0);
								refresh = true;
							}
						}

						if (refresh)
						{
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					consume = true;
					break;
				}

				case 19: // delete cached file
				{
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							// Deletes through the bound cache service, or by a DELETE intent
							// carrying the uri when it is not bound.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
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

					consume = true;
					break;
				}

				default:
				{
					break;
				}
			}
		}

		// Unconsumed items fall through to the base class.
		return (consume || super.onContextItemSelected(item));
	}

	/*
	 * (non-Javadoc)
	 * @see com.velvavo.lgusndapplroffln.AndromoActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// Sets up the controls and list, restores dialog and progress state from the bundle, then
		// chooses how the playlist is obtained: loaded or expanded through the manager, or built
		// at once from resources. The services are not bound here; onStart does that.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio269663_activity_title);

		// inflate the music controls
		final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
			musicControls.setInflatedId(-1);

			if (musicControls.inflate() == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton otherButton = (ImageButton)findViewById(R.id.prev);

		if (otherButton != null)
		{
			otherButton.setOnClickListener(this);
		}

		otherButton = (ImageButton)findViewById(R.id.next);

		if (otherButton != null)
		{
			otherButton.setOnClickListener(this);
		}

		otherButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (otherButton != null)
		{
			otherButton.setOnClickListener(this);
		}

		otherButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (otherButton != null)
		{
			otherButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The label resource is resolved only once per instance.
		if (appLabelRes == - 1)
		{
			appLabelRes = AppInfo.getLabelResource(this);
		}

		final boolean retained = (savedInstanceState != null);
		boolean restored = false;

		// The bundle restores the dialog texts, the title and the progress and refresh flags saved
		// in onSaveInstanceState.
		if (retained)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved track info item means a fetch was under way when the activity was recreated.
			if (trackInfoItem != null)
			{
				restored = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The title is shown again right away, before the service reports anything.
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		// Cleared on every creation, so only later code can ask for the first track to be played.
		pendingRefresh = false;

		// get the playlist
		if (!Audio269663_PlaylistManager.isSaving(this))
		{
			// Re-checked on each creation rather than taken only from the bundle.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio269663_track_types,
					R.array.Audio269663_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// When a track info dialog was showing or being fetched, the saved playlist is
				// treated as expired and reloaded; otherwise a copy up to one day old is accepted.
				if (showingTrackInfo || restored)
				{
					loadPlaylist(PLAYLIST_EXPIRES_MILLISECS);
				}
				else
				{
					loadPlaylist(24 * 60 * 60 * 1000);
				}
			}
			else
			{
				// load bundled playlist
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same id as in expandPlaylist, so isSameAs treats both results as one
				// playlist.
				expander.id = "Audio269663/playlist_752433_544913_269663";

				final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Audio269663_track_files,
						R.array.Audio269663_track_titles,
						R.array.Audio269663_track_descriptions,
						R.array.Audio269663_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				// The bundled playlist is built on this thread and takes its modes from
				// preferences.
				playlist = resourceExpander.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			// While the manager is still saving, no load is started; on a fresh start the flags
			// are computed, and if an expand is in progress the progress indicator is shown until
			// its broadcast arrives.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio269663_track_types,
						R.array.Audio269663_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio269663_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// make the hardware volume keys control the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// show ad
		final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Attaches an ad to the content layout; the layout may be null if the view is not found.
		AdHelper.attach(this, layout);

		// save current orientation
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			// The rotation is read once here.
			displayRotation = display.getRotation();
		}

		// initialize theme colors; swatch colors are applied later when ready
		applyThemeColors(-1);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			// Dialog 2 shows track details from the trackInfo fields; both closing paths clear
			// showingTrackInfo so a recreation does not reopen it.
			case 2: // track info
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(Audio269663.this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

				break;
			}

			// Dialog 3 is an indeterminate progress shown while track info is fetched; cancelling
			// it stops a running task and removes the dialog so the next request builds it again.
			case 3: // getting track info
			{
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog)dialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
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
			{
				// Other ids go to the base class.
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v7.app.AppCompatActivity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		// Inflate menu resource file.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With the share action enabled the share item is kept and forced into the toolbar with
		// its icon; otherwise it is removed from the menu.
		if (shareActionEnabled)
		{
			// show the "share" option in the action bar
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a progress request made earlier
		// is replayed now that the item is available.
		if (needRefreshAction)
		{
			// get the refresh item
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Uses the base activity's overload with the inflater and a false flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the blink timer so it no longer toggles a destroyed view, and cancels any running
		// track info fetch.
		blinkTimer.stop();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

	}

	/*
	 * (non-Javadoc)
	 * @see com.velvavo.lgusndapplroffln.AndromoActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consume = false;
		final int id = item.getItemId();

		switch (id)
		{
			case R.id.refresh:
			{
				// The list position is saved first, then the playlist is rebuilt from resources
				// and the progress indicator starts.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consume = true;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(Audio269663.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consume = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				consume = true;
				break;
			}

			// The shuffle entries do not set consume, so the base class also receives them after
			// the mode changes.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			// The repeat entries act only when a playlist exists; otherwise the base class handles
			// the item.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consume = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consume = true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consume = true;
				}

				break;
			}

			case R.id.share:
			{
				String description = "";

				// While the service has a track, the share text uses its now-playing text, skipped
				// when it is the no_track string, followed by the uri when the item shows urls.
				if (audioService != null && audioService.hasTrack())
				{
					String trackName = audioService.getNowPlayingText();

					if (trackName != null && trackName.length() > 0 &&
							!trackName.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, trackName);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.showsUrl())
					{
						if (description.length() > 0)
						{
							description += " ";
						}

						description += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a service track, the local current item is described instead.
					description = describeTrack(playlist.getCurrentItem());
				}

				// An empty description becomes the listening_to text with the app name, so the
				// share intent never carries empty text.
				if (description.length() == 0)
				{
					description = getString(R.string.listening_to, AppInfo.getAppName(this,
							appLabelRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				consume = true;
				break;
			}
		}

		return (consume || super.onOptionsItemSelected(item));
	}

	/*
	 * (non-Javadoc)
	 * @see com.velvavo.lgusndapplroffln.AndromoActivity#onPause()
	 */
	@Override
	protected void onPause()
	{
		// Saving here keeps the list position and player state current whenever the activity
		// leaves the foreground.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		// Called each time a managed dialog is shown, so content is refreshed from the fields on
		// every showing.
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case 2: // track info
			{
				// Fills only while showingTrackInfo is set and the view was inflated.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each of the five sections, artist, album, year, status and description,
					// shows its heading, divider and text only when its value is non-empty, and
					// hides all three otherwise.
					boolean showArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);

					if (showArtist)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}

						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					boolean showAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);

					if (showAlbum)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}

						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					boolean showYear = (trackInfoYear != null && trackInfoYear.length() > 0);

					if (showYear)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}

						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					boolean showShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);

					if (showShoutcast)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					boolean showDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);

					if (showDescription)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied in a posted runnable, after the
							// dialog content is laid out.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// restore the scroll position once the view has been laid out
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
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}

				break;
			}

			case 3: // getting track info
			{
				// A null item means there is nothing to fetch, and the dialog is removed in a
				// posted runnable.
				final AudioItem item = trackInfoItem;

				if (item != null)
				{
					// Live items get a network metadata fetch unless isNewBadHtml rejects the uri,
					// in which case the item's own data is shown.
					if (item.type.isLive())
					{
						// start background task to fetch metadata
						if (isNewBadHtml(item.uri))
						{
							trackInfoItem = item;
							MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.ResultListener()
							{
								@Override
								public void onResult(final AudioResult metadata)
								{
									showTrackInfo(item, metadata);
								}

								@Override
								public void onError(final String html, final int code)
								{
								}
							});
							// The task is stored so the progress dialog's cancel and onDestroy can
							// stop it.
							trackInfoTask = metadataTask;
							metadataTask.execute(item.uri);
						}
						else
						{
							// display what we have
							showTrackInfo(item, AudioResult.empty());
						}
					}
					else
					{
						trackInfoItem = item;
						// Called with the file's tag data, or null; null falls back to the item's
						// own fields, and an empty song title falls back to the item's title.
						final TrackInfoListener trackInfoListener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(final AudioResult info)
							{
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);

								// Removing dialog 3 and showing dialog 2 swaps the progress for
								// the filled info dialog.
								trackInfoTitle = (info != null && info.getSongTitle().length() > 0 ? info.getSongTitle() : item.title);
								trackInfoArtist = (info != null ? info.artist : item.artist);
								trackInfoAlbum = (info != null ? info.album : item.album);
								trackInfoYear = (info != null ? info.year : item.year);
								trackInfoShoutcast = "";
								trackInfoDescription = (info != null ? info.description : item.description);
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};

						// Assets are opened through the asset manager as a file descriptor; other
						// items are passed to the file task by uri.
						if (item.isAsset())
						{
							final AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
							trackInfoTask = assetTask;

							try
							{
								final String file = item.uri;
								final String folder = playlist != null ? playlist.folder : null;
								// The playlist folder prefixes the asset name when set and not
								// empty. Example: folder "tracks" and file "a.mp3" give
								// "tracks/a.mp3".
								final String fullPath = (folder != null && !"".equals(folder) ?
										folder + "/" + file : file);

								// an Asset FileDescriptor
								final AssetFileDescriptor afd = getAssets().openFd(fullPath);
								assetTask.execute(afd);
							}
							catch (IOException e)
							{
								// A failed open clears the task and item and removes the progress
								// dialog in a posted runnable.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							FileInfoTask fileTask = new FileInfoTask(trackInfoListener);
							trackInfoTask = fileTask;
							fileTask.execute(item.uri);
						}
					}
				}
				else if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
						}
					});
				}

				break;
			}

			default:
			{
				break;
			}

		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v7.app.AppCompatActivity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// set initial value for shuffle mode menu item
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenuItem != null)
		{
			final SubMenu subMenu = shuffleMenuItem.getSubMenu();

			if (subMenu != null)
			{
				// Checks the submenu entry that matches the stored shuffle mode before the menu
				// shows.
				final MenuItem modeItem = subMenu.findItem(getShuffleMode() ==
						Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		// set initial value for repeat mode menu item
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatMenuItem != null)
		{
			final SubMenu subMenu = repeatMenuItem.getSubMenu();

			if (subMenu != null)
			{
				// Any repeat mode not listed checks the OFF entry.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final MenuItem modeItem;

				switch (repeatMode)
				{
					case OFF:
					{
						modeItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
					}

					case ONE_TRACK:
					{
						modeItem = subMenu.findItem(R.id.repeat_mode_single);
						break;
					}

					case ALL_TRACKS:
					{
						modeItem = subMenu.findItem(R.id.repeat_mode_all);
						break;
					}

					default:
					{
						modeItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
					}
				}

				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult
	 * (int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1, 2 and 3 match those given in requestStoragePermissionFor; pendingRequestType
		// holds the playlist index chosen in the context menu, not a sound type.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				// Other request codes go to the base class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared whatever the outcome, including codes handled by the base
		// class.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on restart: after an expand the resources are
		// expanded again, and a saved playlist is reloaded with a one-day maximum age.
		if (playlistExpandable)
		{
			// resume ads
			AdHelper.resume();

			PlaylistStatus status = Audio269663_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// load the saved playlist
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onRetainCustomNonConfigurationInstance()
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the flag.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The keys written here must match those read in onCreate; a fetch in progress is recorded
		// by saving its item.
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollContainer = trackInfoView.findViewById(R.id.scrollview);

			if (scrollContainer != null)
			{
				// The scroll offset is taken from the live view so the restored dialog reopens at
				// the same place.
				trackInfoScrollY = scrollContainer.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/*
	 * (non-Javadoc)
	 * @see com.velvavo.lgusndapplroffln.AndromoActivity#onStart()
	 */
	@Override
	protected void onStart()
	{
		// Reads the player type preference, binds the player and cache services unless already
		// bound or binding, registers the three receivers once per start, then refreshes the seek
		// bar.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			// Bind to the player service. A broadcast receiver is registered to handle
			// communications.
			final Intent serviceIntent = new Intent(
					"com.velvavo.lgusndapplroffln.audio.action.START",
					null, this, AudioService.class);

			// The player type extra is always 0 here, the same value used by the play button's
			// intent.
			serviceIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
			// Each receiver is registered only when its field is null; onStop unregisters it and
			// clears the field, so each start registers once.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					PLAYLIST_LOADED_BROADCAST);

			intentFilter.addAction(PLAYLIST_NOT_LOADED_BROADCAST);
			intentFilter.addAction(PLAYLIST_SAVED_BROADCAST);
			intentFilter.addAction(PLAYLIST_EXPANDED_BROADCAST);
			intentFilter.addAction(PLAYLIST_ERROR_BROADCAST);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop()
	{
		// Reverses onStart: saves an expandable playlist unless the manager is still loading it,
		// cancels the cache task, unbinds both services, unregisters all receivers and drops
		// cached views.
		super.onStop();

		// save the playlist if it is expandable and not being loaded
		if (playlistExpandable && !Audio269663_PlaylistManager.isLoading(this))
		{
			savePlaylist();
		}

		// stop the cache state refresher
		if (cacheStateTask != null)
		{
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// unbind from the service
		if (serviceBound)
		{
			// Unbinding happens only when the connection completed; a bind still pending when the
			// activity stops is not undone here.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// receiver cleanup
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so updateSeekBar and setTrackTitle look them up again after
		// the next start.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.velvavo.lgusndapplroffln.AndromoActivity#onToolbarSwatchReady(int, int)
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int darkColor)
	{
		// update the music controls
		if (swatchColor != -1)
		{
			// A swatch color other than -1 recolors the control bar background; the dark color, -1
			// included, is passed on to applyThemeColors as the accent.
			this.toolbarColor = swatchColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

			if (controls != null)
			{
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(darkColor);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.velvavo.lgusndapplroffln.AndromoActivity#setContentView()
	 */
	@Override
	protected void setContentView()
	{
		// The base activity calls this to install the audio layout, which must contain the views
		// looked up in onCreate.
		setContentView(R.layout.audio_main);
	}
}
