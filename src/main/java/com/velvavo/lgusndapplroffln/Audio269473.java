/*
 * Shows one playlist of audio tracks with a transport bar, and binds to a playback service and a
 * cache service for as long as it is started. onCreate builds the playlist straight from resource
 * arrays, or, when it is expandable, asks the playlist manager service to load or expand it; the
 * result comes back as a broadcast handled by PlaylistManagerReceiver. Playback commands go to the
 * audio service as intents through startService, and its state broadcasts drive the seek bar, time
 * labels, title and play/pause buttons. Per-track context menus lead to sharing, track info
 * dialogs fed by background tasks, and setting a sound, which first passes through the
 * write-settings and storage-permission steps tracked by pendingRequestType and pendingItemIndex.
 * Shuffle and repeat modes are kept in shared preferences and copied into both the local and the
 * service playlist.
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
 * Acts as click listener for the control buttons and as row-click and row-context-menu listener
 * for the PlaylistAdapter created in refreshPlaylistView.
 */
public class Audio269473
		extends AndromoActivity
		implements
			View.OnClickListener, PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ItemContextMenuListener
{
	private static boolean sEnabledByDefault = true;
	/**
	 * Shared by every instance; isParentReachable asks it with the fixed key "material".
	 */
	private static AndromoActivity.ParentChecker sParentNavigator = new AndromoActivity.ParentChecker();

	/**
	 * Name of the shared preferences file that holds the shuffle and repeat keys below, not a mode
	 * value itself.
	 */
	private static final String SAVED_PLAYLIST_MODE = "com.velvavo.lgusndapplroffln.AudioActivity";
	private static final String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Codes 1 to 3 act as the pending request type and also as the runtime-permission request
	 * code, so onRequestPermissionsResult can map each back to a RingtoneManager type; 50 is the
	 * result code for the system write-settings screen.
	 */
	private static final int REQUEST_RINGTONE_SETTINGS = 1;
	private static final int REQUEST_NOTIFICATION_SETTINGS = 2;
	private static final int REQUEST_ALARM_SETTINGS = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids; each entry uses the track index as its item id, so
	 * onContextItemSelected dispatches on the group and reads the index from the item id.
	 * onCreateItemContextMenu adds the track info, sound and share groups; the download, playback
	 * and reset groups are also dispatched there.
	 */
	private static final int GROUP_SET_AS_RINGTONE = 1;
	private static final int GROUP_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int GROUP_SET_AS_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD = 11;
	private static final int GROUP_DOWNLOAD_NOPLAY = 12;
	private static final int GROUP_CANCEL = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_RESUME = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET = 18;
	private static final int GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: the prepare dialog is
	 * a spinner while track info is fetched, the other shows the result.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PREPARE_DIALOG = 3;

	/**
	 * Last text passed to setTrackTitle; kept even when the title view is missing so it can be
	 * saved in instance state and restored in onCreate.
	 */
	private String statusText;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists only.
	 */
	private boolean needRefreshAction;
	/**
	 * The screen's playlist; onServiceConnected may swap in the service's instance, and the
	 * playlist receiver swaps in the one the manager loaded or expanded.
	 */
	private Playlist playlist;

	/**
	 * Reset to false in every onCreate; when true, onServiceConnected or refreshPlaylistView
	 * starts playback at track 0 and clears it.
	 */
	private boolean refreshPending;
	/**
	 * True when the playlist comes from the playlist manager service (loaded or expanded) instead
	 * of being built in onCreate; saved across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * -1 means the label resource has not been looked up; onCreate fills it, and the share texts
	 * use it for the app name.
	 */
	int appLabelRes = -1;
	/**
	 * Together with pendingRequestType, carries a sound request across the confirm dialog,
	 * settings screen and permission callback; -1 in either means nothing is pending, and every
	 * refusal or completion path resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Null until onServiceConnected and cleared again in onDestroy, so every use is guarded by a
	 * null check.
	 */
	private AudioService audioService;
	/**
	 * Set on connection to the cache service; the download, delete and reset menu actions use it
	 * directly when present and fall back to start intents otherwise.
	 */
	private AudioCacheService cacheService;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private CacheSession cacheSession;
	private boolean cacheServiceBound;
	/**
	 * One Toast reused by showToast, so quick mode toggles replace the text shown instead of
	 * queuing a new toast each time.
	 */
	private Toast toast = null;

	/**
	 * ARGB white at alpha 0xDF until applyToolbarTheme replaces them; primary colours the main
	 * controls and active mode indicators, accent the inactive shuffle and repeat indicators.
	 */
	private int primaryIconColor = 0xDFFFFFFF;
	private int accentIconColor = 0xDFFFFFFF;

	/**
	 * These flags gate both the entries onCreateItemContextMenu adds and the handling in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; onStop unbinds only when
	 * it is set.
	 */
	private boolean serviceBound = false;

	/**
	 * Set as soon as bindService is called, so an onStart arriving before the connection callback
	 * does not bind a second time; onStop clears it.
	 */
	private boolean serviceBinding = false;

	/**
	 * Views are looked up lazily; onStop drops progressBar and trackTitleView so they are found
	 * again after the next start.
	 */
	private SeekBar progressBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Cache sync task started on cache connection; onStop cancels it, and its loop stops at the
	 * next item.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Flipped on every blink tick; blinkController uses it to make the current time flash while
	 * playback is paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareActionEnabled = true;
	
	/**
	 * Created with the activity, so it runs posted work on the main looper; track info results and
	 * errors are posted through it before touching dialogs.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1; 

	/**
	 * Restored and saved with instance state under "LastBad7Html"; isNewErrorHtml compares a live
	 * track's uri against it to decide whether to fetch metadata.
	 */
	volatile String lastErrorHtml;

	/**
	 * Contents of the track info dialog, held in fields so onPrepareDialog can fill the dialog and
	 * onSaveInstanceState can keep them over recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
			trackInfoDescription;

	/**
	 * Vertical scroll of the description in the info dialog; saved while the dialog shows and
	 * reapplied after its text is set.
	 */
	int trackInfoScrollY;

	private View trackInfoView;
	/**
	 * Item whose info is being fetched; set before showDialog so onPrepareDialog knows what to
	 * fetch, and saved as a parcelable while non-null.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch task, kept so the prepare dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;

	// Keeps track of toolbar color so widget background
	// can be the same.
	private int toolbarColor;

	/**
	 * Reconciles the activity's playlist with the service's as soon as the service connects,
	 * without starting playback unless a refresh is pending.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Takes the service object from the binder's serviceRef; from here on the click and
			// menu handlers can send it commands.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Redone now that the service is known; the seek bar stays disabled unless the service
			// is playing this screen's playlist.
			updateProgressControls();

			// Reconnecting to a paused service resumes the flashing time so the paused state
			// shows.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkController != null)
				{
					blinkController.start();
				}
			}

			// With no local playlist yet nothing is handed over; the playlist receiver does that
			// once loading or expanding finishes.
			if (playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist is kept: when it isSameAs ours, its instance is
				// adopted so current index and state match the service; a different one is left in
				// place. Only a null or empty service playlist gets ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						// Start index 0 and auto-play off so adopting the playlist does not start
						// or restart playback.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// update adapter with same data
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Hands the screen's playlist to the idle service, again with auto-play off.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A pending refresh starts playback at the first track once the service is known,
				// then is cleared so it runs once.
				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			// Indicators follow the stored preferences, which stay the source of truth for both
			// modes.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binds the cache service, selects this screen's cache file and then checks the playlist's
	 * cache states in the background.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The cache is selected before the sync task starts, because the task's hasItem,
			// getItem and setStatus calls go to this service.
			cacheService.selectCache("Audio269473_cache.dat");
			// Bring the cache states of the playlist's tracks in line with the selected cache
			cacheTask = new CacheSyncTask();
			// The task reads the activity's fields directly, so its activity must be set before
			// execute.
			cacheTask.activity = Audio269473.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// cacheService keeps its reference after disconnection; only the bound flag and
			// cacheSession are cleared.
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Each tick toggles the current time between visible and invisible. It is started when the
	 * service reports Paused and stopped in the Preparing, Stopped and Playing cases, which also
	 * force the label visible so it cannot stay hidden.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Ticks before the time view has been looked up change nothing.
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				// Starting from false, the first tick hides the label and sets true, the next
				// shows it and sets false again, giving an even flash.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current time from the service and reschedules itself one second
	 * later only while the service reports playing, so the chain ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Limit updater to the active track.
			if (audioService != null)
			{
				if (progressBar != null)
				{
					final int position = audioService.getPosition();

					// A position of -1 means the service has none; the label then shows "0:00" and
					// the seek bar clamps the -1 to its minimum.
					if (position != -1)
					{
						progressBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						progressBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// postDelayed on the seek bar ties the callback to the view's message queue;
					// it is re-posted only when the service still plays.
					if (audioService.isPlaying())
					{
						// Update progress every second.
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio269473_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string array resource that the base activity
		// uses for up navigation.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sParentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Gives "audio_event": "Audio" lower-cased to "audio" with "_event" appended.
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Handles the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			// The permission is re-checked instead of trusting resultCode; if it is now granted,
			// the stored request continues to the storage-permission step.
			if (canWriteSettings()) 
			{
				// Both pending values must still be set; a cancelled dialog would already have
				// reset them to -1.
				if (pendingRequestType != -1 && pendingItemIndex != -1)
				{
					ensureStoragePermission(pendingRequestType, pendingItemIndex);
				}
			}
			else
			{
				// Permission still refused: the pending request is dropped so a later permission
				// callback cannot act on it.
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the transport bar: play, pause and stop become service intents; prev and next use
	 * the service only when it plays this playlist and otherwise just move the local selection;
	 * the two indicators change the shuffle and repeat modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			final int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The playlist is handed over on every play press, so the service switches to
					// this screen's list even if it was playing another.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					final Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Resumes at the playlist's current index, or track 0 when there is no
					// playlist.
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays another playlist, prev and next only move this playlist's
				// current index and redraw the rows, without starting playback.
				if (isPlayingPlaylist())
				{
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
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
					Toast.makeText(Audio269473.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					final Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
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
					Toast.makeText(Audio269473.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two modes using the stored value, not the playlist field, so
				// the preference decides the starting point.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode
				// with a toast.
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
			
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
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

	/**
	 * Handles the per-track context entries; the item id is the track's playlist index. Every
	 * known group returns true even when its action was skipped for a missing playlist, service or
	 * disabled flag.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();
		// Entries without a track index (-1) are not this activity's and go to the base class.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		// Each of the three sound groups needs write-settings access first (it is always granted
		// below API 23), then the storage permission, and only then setAsSound.
		switch (item.getGroupId())
		{
		case GROUP_SET_AS_RINGTONE:
			if (ringtoneMenuEnabled)
			{
				// Example: on a device where write access is already granted,
				// ensureStoragePermission(1, index) checks storage next; otherwise the confirm
				// dialog and settings screen come first and onActivityResult resumes the same
				// request.
				if (canWriteSettings())
				{
					ensureStoragePermission(REQUEST_RINGTONE_SETTINGS, itemId);
				}
				else
				{
					requestWriteSettingsPermission(REQUEST_RINGTONE_SETTINGS, itemId);
				}
			}
			break;

		case GROUP_SET_AS_NOTIFICATION_SOUND:
			if (notificationMenuEnabled)
			{
				if (canWriteSettings())
				{
					ensureStoragePermission(REQUEST_NOTIFICATION_SETTINGS, itemId);
				}
				else
				{
					requestWriteSettingsPermission(REQUEST_NOTIFICATION_SETTINGS, itemId);
				}
			}
			break;

		case GROUP_SET_AS_ALARM_SOUND:
			if (alarmMenuEnabled)
			{
				if (canWriteSettings())
				{
					ensureStoragePermission(REQUEST_ALARM_SETTINGS, itemId);
				}
				else
				{
					requestWriteSettingsPermission(REQUEST_ALARM_SETTINGS, itemId);
				}
			}
			break;

		case GROUP_SHARE:
			if (shareMenuEnabled)
			{
				// Stays null on any failure so no share chooser opens after an error toast.
				Intent sendIntent = null;
				if (playlist != null)
				{
					final AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null)
					{
						final String nowPlaying = buildNowPlayingText(trackItem);
						// Uses the listening-to text with the app name when buildNowPlayingText
						// returns an empty string.
						final String text = nowPlaying.length() == 0 ? getString(
								R.string.listening_to,
								AppInfo.getAppName(Audio269473.this, appLabelRes)) : nowPlaying;
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null)
				{
					startActivity(sendIntent);
				}
			}
			break;

		case GROUP_TRACK_INFO:
			if (playlist != null)
			{
				final AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null)
				{
					trackItem.type.isLive();
					// Stored before showDialog, since onPrepareDialog for the prepare dialog reads
					// this field to choose the fetch.
					pendingTrackInfoItem = trackItem;
					showDialog(TRACK_INFO_PREPARE_DIALOG);
				}
			}
			break;

		case GROUP_DOWNLOAD:
			if (playlist != null)
			{
				final AudioItem trackItem = playlist.getItem(itemId);
				// Only downloadable, non-live items are downloaded; with the cache service bound
				// the call is direct, otherwise a DOWNLOAD intent starts the service with AUTOPLAY
				// true, matching the last argument passed here.
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive())
				{
					if (cacheService != null)
					{
						cacheService.download(trackItem.uri, false, true);
					}
					else
					{
						final Intent intent = new Intent(
								"com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", trackItem.uri);
						intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
						startService(intent);
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

		// Same as the download above but with AUTOPLAY false in both the direct call and the
		// intent fallback.
		case GROUP_DOWNLOAD_NOPLAY:
			if (playlist != null)
			{
				final AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive())
				{
					if (cacheService != null)
					{
						cacheService.download(trackItem.uri, false, false);
					}
					else
					{
						final Intent intent = new Intent(
								"com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", trackItem.uri);
						intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;

		// Cancel has no intent fallback, so it does nothing while the cache service is unbound.
		case GROUP_CANCEL:
			if (playlist != null && cacheService != null)
			{
				final AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null)
				{
					cacheService.cancelDownload(trackItem.uri);
				}
			}
			break;

		// Play and resume both go through playTrack, which makes the index current and sends it to
		// the service.
		case GROUP_PLAY:
			playTrack(itemId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		case GROUP_PLAY_RESUME:
			playTrack(itemId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the service plays this playlist and the chosen row is its
		// current track; on any other row they do nothing.
		case GROUP_PAUSE:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId))
			{
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
			break;

		case GROUP_STOP:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId))
			{
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			break;

		// Reset rewinds the service when the row is the current track, and zeroes the cache's
		// stored progress whenever the cache service is bound.
		case GROUP_RESET:
			if (audioService != null && playlist != null)
			{
				boolean changed;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(itemId), 0);
					}
					changed = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				}
				else
				{
					changed = false;
				}

				// changed stays false only when the row is not playing and the cache is unbound,
				// in which case nothing changed and the rows are not redrawn.
				if (changed)
				{
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case GROUP_DELETE_DOWNLOAD:
			if (playlist != null)
			{
				final AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null)
				{
					// With the cache service bound the cached file is deleted directly, otherwise
					// through a DELETE intent to the cache service.
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(trackItem.uri);
					}
					else
					{
						final Intent intent = new Intent(
								"com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", trackItem.uri);
						startService(intent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the control bar and list, restores saved state, then builds or requests the playlist
	 * depending on whether it is expandable and whether the manager service is busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio269473_activity_title);

		// The stub is replaced by the music controls layout; if inflating yields nothing, the stub
		// is hidden.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id given in its own layout.
			stub.setInflatedId(-1);
			final View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Both buttons are kept in fields because updatePlayPauseButtons swaps their visibility;
		// prev, next and the indicators only need listeners.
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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler; many methods call recyclerView.getAdapter()
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up once per instance; -1 means not looked up yet.
		if (appLabelRes == -1)
		{
			appLabelRes = AppInfo.getLabelResource(this);
		}

		boolean haveTrackInfo = false;
		// Saved keys mirror onSaveInstanceState; a track info fetch or open dialog counts as
		// having track info.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one onSaveInstanceState writes for lastErrorHtml.
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			haveTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared on every create so a stale pending refresh from an earlier instance cannot start
		// playback.
		refreshPending = false;

		// When the manager is neither loading nor expanding, the playlist source is decided here;
		// otherwise the running manager job will deliver it through the receiver.
		if (!Audio269473_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio269473_track_types, R.array.Audio269473_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age is 86400000 ms, 24 × 60 × 60 × 1000, or one day; when track info
				// was showing or being fetched, 0 is passed instead.
				loadPlaylist(showingTrackInfo || haveTrackInfo ? 0L : 86400000L);
			}
			else
			{
				// A non-expandable playlist is built at once from the four parallel resource
				// arrays, with the stored modes, and shown immediately.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio269473/playlist_752433_544913_269473";

				final Playlist.PlaylistExpander withTracks = expander.addTracks(this,
						R.array.Audio269473_track_files, R.array.Audio269473_track_titles,
						R.array.Audio269473_track_descriptions, R.array.Audio269473_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = loadShuffleMode();
				withTracks.repeatMode = loadRepeatMode();
				withTracks.className = getClass().getName();
				playlist = withTracks.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// Only a fresh start computes the expandable flag here; on recreation the saved value
			// is kept.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio269473_track_types, R.array.Audio269473_track_files);
			}

			// During onCreate the options menu is not built yet, so refreshMenuItem is null and
			// startRefreshAnimation only records progressWhenReady for onCreateOptionsMenu.
			if (Audio269473_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// show any advertisements
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The ad container is passed as found; it is not null-checked here.
		AdHelper.attach(this, adLayout);

		// save the current screen rotation
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Records the display rotation at creation time.
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		
		// apply toolbar icon color
		applyToolbarTheme(-1);
	}

	/**
	 * Creates the two managed dialogs the first time each id is shown.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg = null;
		switch (id)
		{
		// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll position; OK and cancel both end
		// showingTrackInfo.
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(Audio269473.this).inflate(R.layout.audio_track_info,
					null);
			dlg = new android.support.v7.app.AlertDialog.Builder(Audio269473.this)
					.setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		// An indeterminate spinner shown while track info is fetched.
		case TRACK_INFO_PREPARE_DIALOG:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dlg = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling aborts the fetch and removes the dialog, so the next request
					// creates a fresh one.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(TRACK_INFO_PREPARE_DIALOG);
					}
				}
			});
			break;

		default:
			dlg = super.onCreateDialog(id);
		}
		return dlg;
	}

	/**
	 * Builds the toolbar menu: share is pinned to the toolbar when enabled, and refresh is kept
	 * only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// use custom icon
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

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts an animation requested before the menu existed, now that the refresh item can
			// be expanded.
			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops the blink timer, cancels any track info fetch and drops the service reference;
	 * unbinding itself happens in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		blinkController.stop();
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * Handles toolbar items; any item left with result false is also passed to the base class,
	 * which includes both shuffle items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		final int itemId = item.getItemId();
		switch (itemId)
		{
		// Share text comes from the service when it has a track, else from the playlist's current
		// item, else falls back to the app name.
		case R.id.share:
			String statusText = "";
			if (audioService != null && audioService.hasTrack())
			{				
				final String title = audioService.getNowPlayingText();
				// The service's now-playing text counts only when it is non-empty and not the
				// no-track placeholder.
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track)))
				{
					statusText = getString(R.string.listening_to, title);
				}

				// For a remote current item the uri is appended, e.g. the listening-to text for
				// "Song A" followed by a space and its uri.
				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (statusText.length() > 0)
					{
						statusText += " ";
					}
					statusText += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Without a service track, the playlist's current item is used as long as it has a
				// current index.
				statusText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (statusText.length() == 0)
			{
				statusText = getString(R.string.listening_to, AppInfo.getAppName(Audio269473.this,
						appLabelRes));
			}

			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
			startActivity(sendIntent);

			result = true;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;

		// The list position is saved before expanding so refreshPlaylistView can scroll back to it
		// once the expanded playlist arrives.
		case R.id.refresh:
			savePosition();

			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			result = true;
			break;

		// Repeat items act only when a playlist exists; otherwise result stays false and the base
		// class gets the item.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
			
		// The shuffle items leave result false, so the base class also receives them after the
		// mode is set.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		// Always answers with the no-current-track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		}

		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Saves list position, playback state and current index each time the screen leaves the
		// foreground.
		savePosition();
		retainingConfig = false;
	}

	/**
	 * Fills the track info dialog from the stored fields, or starts the fetch that will later fill
	 * them, depending on which dialog is being shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG)
		{
			// Sections are filled only while the dialog is meant to show and its view exists.
			if (showingTrackInfo && trackInfoView != null)
			{
				int visibility;

				final TextView titleTextView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					// A missing or empty title falls back to the no-title string instead of hiding
					// the line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleTextView.setText(trackInfoTitle);
					}
					else
					{
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// Artist, album, year, the trackInfoShoutcast block and the description each show
				// their heading, divider and text only for non-empty values; otherwise all three
				// are GONE, leaving no empty headings.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					visibility = View.VISIBLE;
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(visibility);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(visibility);
					}
					
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(visibility);
					}
				}
				else
				{
					visibility = View.GONE;
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(visibility);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(visibility);
					}
					
					if (artistTextView != null)
					{
						artistTextView.setVisibility(visibility);
					}
				}

				final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				final View albumLineView = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					visibility = View.VISIBLE;
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(visibility);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(visibility);
					}
					
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(visibility);
					}
				}
				else
				{
					visibility = View.GONE;
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(visibility);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(visibility);
					}
					
					if (albumTextView != null)
					{
						albumTextView.setVisibility(visibility);
					}
				}

				final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				final View yearLineView = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					visibility = View.VISIBLE;
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(visibility);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(visibility);
					}
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(visibility);
					}
				}
				else
				{
					visibility = View.GONE;
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(visibility);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(visibility);
					}
					
					if (yearTextView != null)
					{
						yearTextView.setVisibility(visibility);
					}
				}

				final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					visibility = View.VISIBLE;
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(visibility);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(visibility);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(visibility);
					}
				}
				else
				{
					visibility = View.GONE;
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(visibility);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(visibility);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(visibility);
					}
				}

				final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					visibility = View.VISIBLE;
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(visibility);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(visibility);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(visibility);

						// The saved scroll is reapplied only in the description branch, since that
						// section is the one that can scroll.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the new text has been laid out;
							// scrolling earlier would have no content height to move through.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					visibility = View.GONE;
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(visibility);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(visibility);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(visibility);
					}
				}
			}
		}
		else if (id == TRACK_INFO_PREPARE_DIALOG)
		{
			// Decides how to fetch: live streams ask for stream metadata, assets and files are
			// read for track tags.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLive())
				{
					// Live metadata is fetched only when the uri differs from lastErrorHtml;
					// otherwise the dialog opens at once with the empty result, showing just title
					// and description.
					if (isNewErrorHtml(item.uri))
					{
						pendingTrackInfoItem = item;

						final String url = item.uri;
						final MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener()
						{
							@Override
							public final void onResult(AudioResult metadata)
							{
								showTrackInfo(item, metadata);
							}

							@Override
							public final void onError(String html, int code)
							{
							}
						};

						// Kept in trackInfoTask so the dialog's cancel listener or onDestroy can
						// stop it.
						final MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;

						task.execute(url);
					}
					else
					{
						showTrackInfo(item, AudioResult.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;

					final TrackInfoListener listener = new TrackInfoListener()
					{
						@Override
						public final void onTrackInfo(AudioResult metadata)
						{
							// The listener passes null metadata, so showTrackInfo fills only the
							// item's own title and description for non-live tracks.
							showTrackInfo(item, null);
						}
					};

					// Assets are opened as file descriptors from the app's assets; other items are
					// read by a file task given the uri.
					if (item.isAsset())
					{
						final AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String fileName = item.uri;
							// A non-empty playlist folder prefixes the asset name, e.g. folder
							// "audio" and uri "a.mp3" give "audio/a.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
							{
								fileName = playlist.folder + "/" + fileName;
							}
							task.execute(getAssets().openFd(fileName));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							// The error is posted so the prepare dialog is removed after
							// showDialog has finished preparing it.
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(TRACK_INFO_PREPARE_DIALOG);
										Toast.makeText(Audio269473.this,
												R.string.cant_get_track_info, Toast.LENGTH_LONG)
												.show();
									}
								});
							}
						}
					}
					else
					{
						final FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;

						task.execute(item.uri);
					}
				}
			}
			else
			{
				// Without a pending item only an error toast is posted.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							Toast.makeText(Audio269473.this, R.string.cant_get_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				// SEQUENTIAL checks "off", any other mode checks "on".
				MenuItem subMenuItem = submenu
						.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				// Starts at "off" so an unmatched mode still checks something.
				int id = R.id.repeat_mode_off;

				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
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

				MenuItem subMenuItem = submenu.findItem(id);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the pending type passed to requestPermissions; a grant continues with
	 * setAsSound for the stored index.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults)
	{
		// The length check covers an empty result array as well as a refusal.
		switch (requestCode) 
		{
		case REQUEST_RINGTONE_SETTINGS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_NOTIFICATION_SETTINGS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_ALARM_SETTINGS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		// Pending values are cleared for every code, granted or not.
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Coming back from the stopped state re-syncs an expandable playlist with whatever the manager
	 * saved meanwhile.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.resume();

			final PlaylistStatus status = Audio269473_PlaylistManager.readStatus(this);
			// EXPANDED asks for a new expansion; SAVED reloads the JSON file with the one-day
			// maximum age.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those onCreate reads back; absent strings come back as null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The description's scroll position is read from the live view only while the dialog
		// shows; otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the three receivers, then redraws the controls from
	 * whatever service state is known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Refreshed from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(Audio269473.this);

		if (!serviceBound && !serviceBinding)
		{
			// Marked before bindService so a repeated onStart cannot bind twice while the
			// connection is still pending.
			serviceBinding = true;

			final Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound whenever it is not already bound.
		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when null; onStop unregisters them and sets them back to
		// null, keeping registration and unregistration paired.
		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(
					"com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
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

		if (ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(
					"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(
					"com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Called before any connection callback, so the controls first show the last known
		// service, if any.
		updateProgressControls();
	}

	/**
	 * Undoes onStart in reverse: saves the playlist if needed, cancels the cache sync, unbinds
	 * both services, unregisters receivers and drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable playlist is saved only when the manager is not already saving or
		// expanding, so two jobs do not write the same file.
		if (playlistExpandable)
		{
			if (!Audio269473_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// serviceBinding is reset together with serviceBound so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropped so the next updateProgressControls looks them up again and sets the title from
		// the service.
		trackTitleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A vibrant colour of -1 means none was found; the controls keep their background and only the
	 * icon colours are reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int iconColor)
	{
		if (vibrantColor != -1)
		{
			this.toolbarColor = vibrantColor;
			
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(iconColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Supplies the layout for the base activity's setup.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// -1 means: take the icon color from the toolbar theme
	private void applyToolbarTheme(int iconColor)
	{
		// Without a given colour, the toolbar theme's primary text colour is used when the theme
		// attribute resolves to a non-zero resource; otherwise the previous primaryIconColor
		// stays.
		if (iconColor == -1)
		{
			final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				primaryIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else
		{
			primaryIconColor = iconColor;
		}
		// Accent starts as the primary colour and is replaced by the theme's secondary text
		// colour, with primary passed as that call's fallback.
		accentIconColor = primaryIconColor;
		{
			final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				accentIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId),
						primaryIconColor);
			}
		}		

		ImageView icon;

		// Play, pause, prev, next and the time and title texts take the primary colour.
		icon = (ImageView) findViewById(R.id.play);
		if (icon != null)
		{
			icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null)
		{
			icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryIconColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryIconColor);
		}

		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null)
		{
			icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.next);
		if (icon != null)
		{
			icon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		// The indicators start in the accent colour; updateShuffleIcon and updateRepeatIcon switch
		// them to primary when their mode is on.
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null)
		{
			icon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null)
		{
			icon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryIconColor);
		}
	}

	/**
	 * Asks the manager service to read the saved playlist file; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		final Intent intent = new Intent(
				"com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.action.LOAD", null, this,
				Audio269473_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
				"Audio269473_playlist.json");
		// Passed in milliseconds; onCreate and onRestart use 86400000 for one day.
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Makes the index current and, if the adapter has that item and the service is known, hands
	 * over the playlist and sends a play intent for it.
	 */
	private void playTrack(int id)
	{
		if (playlist != null)
		{
			// The current index moves even when nothing can be played yet, so the row selection
			// still follows the tap.
			playlist.setCurrentIndex(id);
		}

		// The adapter must already exist; without it, or without a service, no play intent is
		// sent.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(id) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", id);
			startService(intent);

			// Clearing the title view makes the next updateProgressControls set the title from the
			// service, since it only does so while the view field is null.
			trackTitleView = null;

			// An unbound service is bound with the same play intent; otherwise the controls are
			// redrawn at once.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateProgressControls();
			}
		}
	}

	/**
	 * Asks the manager service to write the playlist to the JSON file.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent(
				"com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.action.SAVE", null, this,
				Audio269473_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
				"Audio269473_playlist.json");
		// The playlist object travels through the manager's static setter, not the intent, so it
		// must be set before startService.
		Audio269473_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying this screen's id, modes and class name,
	 * then asks it to fill it from the four resource arrays and save afterwards; PLAYLIST_EXPANDED
	 * or ERROR ends the refresh animation.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent(
				"com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio269473_PlaylistManager.class);

		// Same id as the playlist onCreate builds directly, so the expanded list is recognised as
		// this screen's playlist.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio269473/playlist_752433_544913_269473";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio269473_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio269473_track_files);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio269473_track_titles);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio269473_track_descriptions);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio269473_track_types);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME",
				"Audio269473_playlist.json");
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * so onCreateOptionsMenu can start it.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	/**
	 * progressWhenReady is cleared even without a menu item, so a late menu does not start a
	 * finished animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Binds the current playlist to the list, restores the saved scroll position and starts
	 * playback if a refresh is pending.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			// The adapter is created once with this activity as click and context-menu listener;
			// later calls only swap its playlist.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView
						.setAdapter(new PlaylistAdapter(this, this, this, playlist,
								R.layout.audio_list_row_audio269473));
			}
			else
			{
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// listIndex is the first fully visible row written by savePosition; 0 when nothing was
			// saved.
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// if a refresh is pending, start playing
			if (refreshPending && playlist != null && audioService != null)
			{
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on a different
				// playlist, so a paused track of this playlist is not restarted.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Records the request, then either asks for the storage permission (with an explanation first
	 * when the platform advises one) or, when already granted, sets the sound at once and clears
	 * the request.
	 */
	private void ensureStoragePermission(int type, int selectedItem)
	{
		pendingRequestType = type;
		pendingItemIndex = selectedItem;

		// Request codes passed below are the sound type, so onRequestPermissionsResult can tell
		// which sound to set.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain first, then request the permission if the user agrees.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestType = -1;
									pendingItemIndex = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored type, which equals the type argument
									// recorded at the start of this method.
									ActivityCompat.requestPermissions(Audio269473.this,
											new String[]
											{
												Manifest.permission.WRITE_EXTERNAL_STORAGE
											}, pendingRequestType);
									break;

								default:
									pendingRequestType = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingItemIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(Audio269473.this,
						new String[]
						{
							Manifest.permission.WRITE_EXTERNAL_STORAGE
						}, type);
			}
		}
		else
		{
			// permission already granted
			switch (type)
			{
			// Already granted: the three request types map to the matching RingtoneManager types.
			case REQUEST_RINGTONE_SETTINGS:
				setAsSound(selectedItem, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION_SETTINGS:
				setAsSound(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM_SETTINGS:
				setAsSound(selectedItem, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			// reset status
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Validates storage, playlist, index and item, then passes the item, its folder and the sound
	 * type to SetRingtoneService; each failure ends in its own toast.
	 */
	private void setAsSound(int selectedItem, int type)
	{
		// Needs external storage mounted; otherwise the toast names the sound type.
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;

			if (playlist != null)
			{
				// An invalid index leaves item null and leads to the could-not-get-item toast.
				if (playlist.isValidIndex(selectedItem))
				{
					item = playlist.getItem(selectedItem);
				}

				if (item != null)
				{
					// Live streams cannot become a sound. A ringtone also needs phone hardware,
					// while notification and alarm sounds do not; e.g. a device without telephony
					// asking for a notification sound passes, asking for a ringtone gets the Wi-Fi
					// toast.
					if (item.type.isLive())
					{
						Toast.makeText(
								Audio269473.this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (hasPhoneHardware() || type != RingtoneManager.TYPE_RINGTONE)
					{
						// The folder travels with the item so the service can locate the track
						// file.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		}
		else
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; every caller in this class passes one of
	 * the three handled constants.
	 */
	private String getSoundTypeName(int type)
	{
		String name = "";
		switch (type)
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
			// Any other type is a caller error and throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state name and current
	 * index, in the activity's private preferences.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, such as an empty list, and is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the value is there for the next
					// refreshPlaylistView.
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service's playlist isSameAs this screen's; most controls act on the
	 * service only in that case.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Re-finds the seek bar, enables it only while the service plays this playlist, sets range,
	 * times and title from the service, starts the updater when playing and attaches the seek
	 * listener.
	 */
	private void updateProgressControls()
	{
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				progressBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The seek bar's maximum is the service's duration, in the same unit as the
					// positions fed to setProgress and seekTo.
					progressBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1)
					{
						progressBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						progressBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// A duration of -1 shows "0:00" as the total.
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					progressBar.setProgress(0);
				}
				// A new listener is set on each call; user drags seek the service only while it
				// still plays this playlist, but the time label always follows the thumb.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser)
					{
						if (fromUser)
						{
							// Limit seeking to the active
							// track.
							if (audioService != null)
							{
								if (isPlayingPlaylist())
								{
									audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// The buttons are recomputed from the service's current playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				progressBar.setEnabled(false);
			}
		}
	}

	/**
	 * Stores the text first so it survives in statusText even if the title view is missing.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(text);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing and the service plays
	 * this playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playing && isPlayingPlaylist())
		{
			if (playButton == null)
			{
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null)
			{
				playButton.setVisibility(View.GONE);
			}

			if (pauseButton == null)
			{
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (playButton == null)
			{
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null)
			{
				playButton.setVisibility(View.VISIBLE);
			}

			if (pauseButton == null)
			{
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void onItemClick(int id)
	{
		// Negative positions are ignored, so only real rows start playback.
		if (id >= 0)
		{
			playTrack(id);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a row's context menu; each entry's item id is the row index that
	 * onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Invalid indices add nothing, leaving an empty menu.
		if (playlist != null && playlist.isValidIndex(index))
		{
			final AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with phone hardware, matching the
			// check in setAsSound.
			if (ringtoneMenuEnabled && hasPhoneHardware())
			{
				menu.add(GROUP_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(GROUP_SET_AS_NOTIFICATION_SOUND, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(GROUP_SET_AS_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * True for any non-null value different from lastErrorHtml; null gives false.
	 */
	private boolean isNewErrorHtml(String html)
	{
		return html != null && !html.equals(lastErrorHtml);
	}

	/**
	 * Builds "title (album, artist, year)" with only the parts present, adds the uri for remote
	 * items, uses the uri alone when there is no title, and wraps the result in the listening-to
	 * string. Example: title "Song", album "A", artist "B" gives "Song (A, B)".
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";

		if (item != null)
		{
			String s = item.title;
			if (s != null && s.length() > 0)
			{
				String attribution = "";
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// The parentheses appear only when at least one of album, artist or year is
				// non-empty, and commas go only between parts present.
				if (hasAlbum || hasArtist || hasYear)
				{
					attribution += "(";
					{
						if (hasAlbum)
						{
							attribution += album;

							if (hasArtist)
							{
								attribution += ", " + artist;
							}
							if (hasYear)
							{
								attribution += ", " + year;
							}
						}
						else if (hasArtist)
						{
							attribution += artist;
							if (hasYear)
							{
								attribution += ", " + year;
							}
						}
						else if (hasYear)
						{
							attribution += year;
						}
					}
					attribution += ")";
				}

				nowPlaying = s;
				if (attribution.length() > 0)
				{
					nowPlaying += " " + attribution;
				}

				// append URL
				if (item.isRemote())
				{
					// The guard is always true after a non-empty title; the uri is appended after
					// a space.
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
			else
			{
				// Untitled items fall back to the uri; a null item or empty uri leaves the text
				// empty inside the listening-to string.
				if (item.uri != null && item.uri.length() > 0)
				{
					nowPlaying += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Records the request and asks whether to open the system write-settings screen;
	 * onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(int type, int selectedItem)
	{
		pendingRequestType = type;
		pendingItemIndex = selectedItem;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingItemIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							// Opens the settings page for this package with REQUEST_WRITE_SETTINGS
							// so onActivityResult can pick up the stored request.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.velvavo.lgusndapplroffln"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;

						default:
							pendingRequestType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Below API 23 (M) there is no separate write-settings permission, so it reports true.
	 */
	private boolean canWriteSettings() 
	{
		boolean canWrite = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}

	private boolean hasPhoneHardware()
	{
		// check if device has phone hardware
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a phone; otherwise PHONE_TYPE_NONE means no
		// phone hardware.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Reads the stored shuffle mode name, SEQUENTIAL by default; the fallbacks below run only
	 * without preferences, since valueOf never returns null.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences(SAVED_PLAYLIST_MODE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
			// valueOf throws if the stored string is not a ShuffleMode name, so only names written
			// by setShuffleMode may be stored here.
			String modeString = prefs.getString(PLAYLIST_SHUFFLE_MODE, defaultMode);
			mode = Playlist.ShuffleMode.valueOf(modeString);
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

	/**
	 * Same scheme as loadShuffleMode for the repeat mode, with OFF as default.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences(SAVED_PLAYLIST_MODE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String defaultMode = Playlist.RepeatMode.OFF.name();
			String modeString = prefs.getString(PLAYLIST_REPEAT_MODE, defaultMode);
			mode = Playlist.RepeatMode.valueOf(modeString);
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

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator and stores it;
	 * a null or empty toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getSharedPreferences(SAVED_PLAYLIST_MODE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				// Stored by enum name, which loadRepeatMode turns back with valueOf; commit makes
				// it visible before the next read.
				prefsEditor.putString(PLAYLIST_REPEAT_MODE, repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Sets the mode on the local and service playlists, reshuffling when turning shuffle on, then
	 * updates the indicator, stores the mode and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}		

		// update playlist in service
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When the service holds a playlist that isSameAs ours, only ours was reshuffled
				// above; a different service playlist, or any when there is no local playlist, is
				// shuffled itself.
				if (playlist != null ? !servicePlaylist.isSameAs(playlist)
						: true)
				{
					servicePlaylist.shuffle();
				}
			}
		}		

		updateShuffleIcon(mode);

		SharedPreferences prefs = getSharedPreferences(SAVED_PLAYLIST_MODE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PLAYLIST_SHUFFLE_MODE, mode.name());
				prefsEditor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the primary colour; every other mode restores
	 * the shuffle drawable in the accent colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{	
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			
			case SHUFFLE:
				shuffleIndicator.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
		
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
			
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the primary
	 * colour, OFF and any other mode the accent colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(primaryIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
			
		}
	}

	/**
	 * The same click listener handles yes and no, telling them apart by the button id; the cancel
	 * listener covers back and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(cancelListener).create()
				.show();
	}
	
	/**
	 * Reuses one toast so rapid changes replace its text; empty messages are skipped.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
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
	 * Updates the transport bar from the audio service's broadcasts, ignoring all of them while
	 * the service plays a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (isPlayingPlaylist())
			{
				if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action))
				{
					// The state extra must be present and a valid PlaybackState name, since
					// valueOf throws otherwise.
					final String playbackState = intent
							.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
					intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);

					// check if playback state has changed
					switch (AudioService.PlaybackState.valueOf(playbackState))
					{
					// Preparing shows pause, stops the blink with the time visible, zeroes the
					// progress and takes the title from the service.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkController != null && timeCurrentView != null)
						{
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");

						break;

					// Stopped resets progress and time, shows play, stops the blink and clears the
					// title unless it is null or already the no-track text.
					case Stopped:
						if (progressBar == null)
						{
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);

						if (blinkController != null && timeCurrentView != null)
						{
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// Playing rebuilds the controls, which also starts the one-second progress
					// updater.
					case Playing:
						updateProgressControls();

						updatePlayPauseButtons(true);

						if (blinkController != null && timeCurrentView != null)
						{
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused shows play and starts the time blink.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkController != null)
						{
							blinkController.start();
						}
						break;

					default:
						break;
					}

					// Rows are redrawn after every state change so their playing state is current.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action))
				{
					// Ignored until the seek bar has been looked up.
					if (progressBar != null)
					{
						final int position = intent.getIntExtra(
								"com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
						progressBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Empty text becomes the no-track string; non-empty text is replaced by an
					// empty title when the service is stopped and the current title is not the
					// no-track string.
					String title = intent
							.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
					if (title == null || title.length() == 0)
					{
						title = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						// reset title if audio stopped
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}
					setTrackTitle(title);
				}
				else if (!"com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)
						&& "com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action))
				{
					// Error broadcasts replace the title with the error message when one is given.
					final String error = intent
							.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
					if (error != null)
					{
						setTrackTitle(error);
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

	/**
	 * Applies the manager service's results: a loaded or expanded playlist replaces the local one,
	 * a missing saved file triggers expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Computed before the local playlist is replaced, so it compares the service with
				// the old one; a service with no playlist counts as matching.
				boolean serviceSameAsActivity = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
								.isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// The playlist travels through the manager's static getter, not the broadcast
				// intent.
				final Playlist loadedPlaylist = Audio269473_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Loaded playlists take the modes stored in preferences, not the ones saved in
					// the file.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing with the service before the view refresh lets the list show the
					// service's current track.
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// Written back to the file, which refreshes its save time.
					savePlaylist();

					// Only a service already on this screen's playlist, or on none, is given the
					// new instance.
					if (serviceSameAsActivity)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateProgressControls();
					
					if (audioService != null)
					{
						if (isPlayingPlaylist())
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							{
								if (blinkController != null)
								{
									blinkController.start();
								}
							}
						}
					}
				}
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// No saved playlist, or too old: rebuild it from the resource arrays.
				expandPlaylist();
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				boolean serviceSameAsActivity = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
								.isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				final Playlist loadedPlaylist = Audio269473_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (serviceSameAsActivity)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stops the animation even when no playlist came back.
				stopRefreshAnimation();
			}
			else if (!"com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.velvavo.lgusndapplroffln.Audio269473.PlaylistManager.broadcast.ERROR"
							.equals(action))
			{
				final String statusString = intent
						.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws on an unknown status name; only ERROR_EXPANDING is acted on.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Carries the service's current track and playback state over to a new playlist, then makes it
	 * the service's playlist; a service playing different content is left untouched.
	 */
	private void syncPlaylist(Playlist newPlaylist)
	{
		// sync new playlist with the one in the service
		if (audioService != null)
		{
			if (newPlaylist != null)
			{
				// A service without a playlist simply receives the new one.
				final Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist != null)
				{
					Playlist.prepare();
					// Both call sites assign playlist to the new instance first, so this compares
					// the service's playlist with the new one and skips the index restore when
					// they are the same object.
					if (!oldPlaylist.isSameInstance(playlist))
					{
						// Different content means the service is playing another list; return
						// leaves its playlist as it is.
						if (!oldPlaylist.isSameAs(newPlaylist))
						{
							return;
						}

						// restore the current track index
						int currentIndex = oldPlaylist.getCurrentIndex();
						// The service's index is kept only when its item is still the service's
						// current item; otherwise the current item is looked up in the new list,
						// first by item, then by uri, giving -1 if absent.
						if (currentIndex == -1
								|| !AudioItem.areSame(oldPlaylist.getItem(currentIndex),
										audioService.getCurrentItem()))
						{
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null)
							{
								currentIndex = newPlaylist.indexOf(currentItem);
								if (currentIndex == -1)
								{
									// try to match by URL
									currentIndex = newPlaylist.indexOfUri(currentItem.uri);
								}
							}
							else
							{
								currentIndex = -1;
							}
						}

						// Example: the old index points at another item, and the current item sits
						// at 5 in the new list, so 5 becomes current; -1 leaves the new list's
						// index as it is.
						if (newPlaylist.isValidIndex(currentIndex))
						{
							newPlaylist.setCurrentIndex(currentIndex);
						}
					}
					
					// sync playback state
					newPlaylist.playbackState = audioService.getPlaybackState();
				}
				// Start index 0 here as in the other hand-overs.
				audioService.setPlaylist(newPlaylist);
				audioService.startIndex = 0;
			}
		}
	}

	/**
	 * Runs off the main thread to bring each track's cache entry in line with files on disk and
	 * with the player, returning whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; the loop reads the activity's playlist, cache service and
		 * audio service through it.
		 */
		Audio269473 activity;

		@Override
		protected final Object doInBackground(Object[] arguments)
		{
			boolean changed = false;

			// Without a playlist or bound cache service nothing is checked and false is returned.
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Both settings are read once per run, not per item.
				final boolean downloadsAllowed = CacheSettings.isCacheEnabled();
				final boolean enqueuedAllowed = CacheSettings.isAutoDownloadEnabled();

				boolean activePlaylist;
				if (activity.audioService != null)
				{
					// activePlaylist is true when the service plays this playlist; only then is
					// the service's current item used for matching.
					activePlaylist = activity.playlist.isSameAs(activity.audioService
							.getPlaylist());
					// Otherwise AudioItem.empty() stands in for the current track when matching
					// each item.
					final AudioItem currentTrack = activePlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					final int count = activity.playlist.size();
					// isCancelled is checked before each item, so a cancel from onStop ends the
					// loop at the next item.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;

							boolean isCurrentTrack = item.matches(currentTrack);

							// sync cached state with
							// current track
							if (activity.cacheService.hasItem(url))
							{
								final CacheItem cacheItem = activity.cacheService
										.getItem(url);

								// sync cache file with
								// downloaded status
								if (cacheItem.downloaded)
								{
									// An item counts as downloaded only if downloads are allowed,
									// its url is non-empty and the cached file exists; e.g. with
									// caching disabled every downloaded entry is reset.
									boolean downloaded = downloadsAllowed
											&& activity.cacheService != null && url != null
											&& url.length() > 0 ? new File(
																	activity.cacheService.getPath(url))
											.exists() : false;

									if (!downloaded)
									{
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}

								final CacheItem.CacheState state = cacheItem.state;
								// With auto-download enabled, queued entries are queued again, but
								// only for downloadable, non-live items.
								if (enqueuedAllowed
										&& state == CacheItem.CacheState.QUEUED)
								{
									// ensure track is
									// queued
									if (item.isDownloadable() && !item.type.isLive())
									{
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
								{
									// tracks no longer playing
									// are marked as stopped
									if (!activePlaylist || !isCurrentTrack)
									{
										// Entries still marked playing or streaming that are not
										// the service's current track become STOPPED.
										activity.cacheService.setStatus(url,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// sync current track with
							// player state
							if (activePlaylist)
							{
								// The current track's entry follows the player: STREAMING or
								// PLAYING while playing, PAUSED while paused; other states leave
								// it alone.
								if (isCurrentTrack)
								{
									if (activity.audioService.isPlaying())
									{
										if (activity.audioService.isStreaming())
										{
											activity.cacheService.setStatus(url,
													CacheItem.CacheState.STREAMING);
											changed = true;
										}
										else
										{
											activity.cacheService.setStatus(url,
													CacheItem.CacheState.PLAYING);
											changed = true;
										}
									}
									else if (activity.audioService.isPaused())
									{
										activity.cacheService.setStatus(url,
												CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file check runs.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;

							// sync cache file with downloaded status
							if (activity.cacheService.hasItem(url)
									&& activity.cacheService.getItem(url).downloaded)
							{
								boolean downloaded = downloadsAllowed
										&& activity.cacheService != null && url != null
										&& url.length() > 0 ? new File(
																activity.cacheService.getPath(url)).exists() : false;

								if (!downloaded)
								{
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread and redraws the rows only when something changed and the task
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (isCancelled())
			{
				return;
			}

			// notify adapters of changes
			if (changed)
			{
				if (activity.recyclerView != null)
				{
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Clears the fetch state and, on the handler's thread, removes the spinner, fills the dialog
	 * fields from the item and optional stream metadata, and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem trackItem, final AudioResult metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			// Posted so dialog and field updates happen on the main looper whichever thread
			// delivered the result.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(TRACK_INFO_PREPARE_DIALOG);

					// The shared empty result counts like null: only the item's title and an empty
					// stream section are shown.
					if (metadata != null && metadata != AudioResult.empty())
					{
						// show metadata info
						String lineSep = System.getProperty("line.separator");
						// A non-empty song title goes below the item title after a blank line,
						// e.g. "Station", an empty line, then "Song X".
						if (metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle = trackItem.title + lineSep + lineSep
									+ metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = trackItem.title;
						}
						// Status non-zero reads as online, zero as offline, followed by listener
						// counts, peak, maximum and bitrate on separate lines.
						trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ lineSep
								+ getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners)
								+

								lineSep + getString(R.string.metadata_peak_listeners,
										metadata.peakListeners)
								+

								lineSep + getString(R.string.metadata_max_listeners,
										metadata.maxListeners)
								+

								lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					// Set before showDialog because onPrepareDialog fills the dialog only while
					// showingTrackInfo is true.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					
					isNewErrorHtml(trackItem.uri);
				}
			});
		}
	}
}
