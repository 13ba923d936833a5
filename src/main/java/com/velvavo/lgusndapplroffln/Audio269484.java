/*
 * Runs an audio playlist screen. It lists tracks in a RecyclerView, drives a bound AudioService
 * through start-service intents, and mirrors the service's state back into the play and pause
 * buttons, seek bar, time labels and track title. The playlist is either built directly from
 * string-array resources in onCreate or, when expandable, loaded and expanded by
 * Audio269484_PlaylistManager, whose broadcasts replace the playlist field and sync it into the
 * service. onStart binds the audio and cache services and registers three receivers, and onStop
 * undoes each step, so broadcast-driven updates arrive only while the activity is started. Shuffle
 * and repeat modes are kept in shared preferences and reapplied to every playlist that arrives.
 * Long-press actions set a track as a ringtone, notification or alarm sound behind permission
 * prompts, share it, manage cache downloads, or fetch track details into a dialog.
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

public class Audio269484 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Yields "audio_event": the literal "Audio" lowercased, followed by the "_event" suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio269484_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Receives playback broadcasts from the audio service and updates the controls. Every action
	 * is ignored unless the service is playing this activity's playlist, so events from another
	 * playlist never reach this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// The check runs before the action is examined, so errors and position ticks that
			// belong to a different playlist are dropped as well.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
				// The state travels as the enum constant's name. valueOf throws
				// IllegalArgumentException for an unknown name and NullPointerException when the
				// extra is missing.
				String newStateName = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
				intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateName);
				switch (newState) {
					// A new track is loading: the pause button shows at once, blinking stops, and
					// the seek bar and clock restart at 0:00 before the first position tick
					// arrives.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					}
					break;
					// A stop clears the title unless it already reads the no-track text, so that
					// message survives the stop while any real track title is blanked.
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
					// updateSeekBar re-reads the duration and position and, while the service
					// plays, schedules progressUpdater for one-second ticks.
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
					}
					break;
					// Paused shows the play button again and starts blinking the current-time
					// label until the next Preparing or Playing state stops it.
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
					}
					break;
					default:
						break;
				}
				// Every state change redraws all rows so they reflect the new state.
				// playlistRecycler is set in onCreate, before onStart registers this receiver.
				RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when absent and drives both the seek bar
					// progress and the clock text.
					int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no-track label. Otherwise, if the service is
				// stopped and the title shows anything but that label, the text is blanked: a
				// stopped service announcing "Song A" while the title reads "Song A" leaves the
				// title "".
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
				// An error replaces the title with its message; a missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the playlist
	 * field and is synced into the service, a missing saved playlist triggers an expansion from
	 * resources, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced: the service's list counts as
				// current when it has none or when it isSameAs the old local playlist, and only
				// then is the new playlist handed to the service below.
				boolean playlistIsCurrent = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
						playlistIsCurrent = true;
					}
				}
				// The modes come from preferences rather than from the loaded data, so the user's
				// last choice overrides whatever was stored with the playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio269484_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Copies the service's current index and playback state into the new playlist
					// when the service is playing an equivalent list.
					syncServicePlaylist(playlist);

					updateList();
					updateModeIcons();
					// A loaded playlist is saved straight back, which also publishes it as the
					// manager's current playlist.
					savePlaylist();

					// audioService is non-null here, because playlistIsCurrent can only become
					// true inside the audioService null check above.
					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// After a reload while paused on this playlist, blinking restarts, since
					// updateSeekBar does not start it.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy exists, so the playlist is rebuilt from resources; expandPlaylist
				// starts the refresh animation that PLAYLIST_EXPANDED or an ERROR_EXPANDING status
				// later stops.
				expandPlaylist();
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load except that the playlist is not saved here, because the
				// expand request already asks the manager to save afterwards, and the seek bar is
				// not refreshed.
				boolean playlistIsCurrent = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist)) {
						playlistIsCurrent = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio269484_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateList();
					updateModeIcons();

					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs even when getCurrentPlaylist returned null, so the spinner stops on every
				// expansion result.
				stopRefreshAnimation();
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING gets a reaction; other statuses are ignored. valueOf throws
				// when the status name matches no PlaylistStatus constant.
				String playlistStatusExtra = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
				if (playlistStatusExtra != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusExtra);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
						}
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
			final String action = intent.getAction();
			if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Sets the track at id as the given sound type once WRITE_EXTERNAL_STORAGE is granted. The
	 * type and position are parked in pendingRequestType and pendingPosition first, and the type
	 * also serves as the permission request code, so onRequestPermissionsResult can finish the
	 * job. Both fields return to -1 when the dialog is declined or cancelled, or once the sound is
	 * set.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int id) {
		pendingRequestType = ringtoneType;
		pendingPosition = id;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested again once it is confirmed.
				DialogInterface.OnClickListener onConfirmListener = new DialogInterface.OnClickListener() {
					// Both dialog buttons share this listener; only the positive button requests
					// the permission, using the parked type as the request code.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio269484.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
							}
							break;
							// The negative button and any other button clear the pending request,
							// so a later result cannot act on a stale position.
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestType = -1;
								pendingPosition = -1;
							}
							break;
						}
					}
				};

				// Back press or a touch outside the dialog forgets the request the same way as the
				// negative button.
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingPosition = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						onConfirmListener, onCancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
				// The callback method gets the
				// result of the request.
			}
		} else {
			// Permission already granted
			switch (ringtoneType) {
				// The MenuId sound values map onto RingtoneManager types. An unknown type sets
				// nothing but still clears the pending fields below.
				case MenuId.RINGTONE: {
					setAsSound(id, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				case MenuId.NOTIFICATION: {
					setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				case MenuId.ALARM: {
					setAsSound(id, RingtoneManager.TYPE_ALARM);
				}
				break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Request codes are the MenuId sound constants passed by setRingtoneWithPermission; a grant
	 * resumes setAsSound with the parked position. Other codes go to the superclass. The pending
	 * fields are cleared after the switch in every case, so a denial also forgets the request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MenuId.RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MenuId.NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MenuId.ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingPosition = -1;
	}

	/**
	 * -1 means not resolved yet; onCreate fills it from AppInfo.getLabelResource, and both share
	 * actions pass it to AppInfo.getAppName for the fallback text.
	 */
	int appNameId = -1;
	/**
	 * -1 means no request is waiting; otherwise it holds the MenuId sound type waiting on the
	 * storage permission or the write-settings screen.
	 */
	private int pendingRequestType = -1;
	/**
	 * Playlist index the pending request applies to, or -1 when none is waiting.
	 */
	private int pendingPosition = -1;

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
	 * the MAX_AGE_MILLISECS extra. The outcome arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
	 * or ERROR broadcast handled by PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.action.LOAD", null, this, Audio269484_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView playlistRecycler;
	protected LinearLayoutManager playlistLayoutManager;
	private Toast toast = null;
	/**
	 * Both tints start equal and are replaced by applyThemeColors. The active tint marks play
	 * controls and enabled modes; the inactive tint marks shuffle and repeat when off.
	 */
	private int activeTintColor = 0xdfffffff;
	private int inactiveTintColor = 0xdfffffff;
	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time while a
	 * connection is still pending.
	 */
	private boolean audioServiceBinding = false;
	/**
	 * Feature switches read by the context and options menus; all start enabled and this class
	 * only reads them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True when the track resources need expansion through the playlist manager. It chooses
	 * between loading through the manager and building the list inline, decides whether onStop
	 * saves, and is carried across recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the list or the service is ready; onServiceConnected and
	 * updateList clear it after use, and onCreate resets it.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	/**
	 * Visibility the blink runnable applies on its next tick; it flips on every tick so the label
	 * alternates.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so posted runnables run there; the track info
	 * code uses it to show and remove dialogs.
	 */
	private final Handler handler = new Handler();

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private static final int NO_ROTATION = -1;
	private int lastRotation = NO_ROTATION;

	/**
	 * Whether the options menu keeps the refresh item; it is set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean progressActive;
	/**
	 * True while the track info dialog is shown. It is saved in the instance state and, on
	 * recreation, forces the playlist load to ignore the saved copy's age.
	 */
	boolean showingTrackInfo;
	/**
	 * Text that isNewHtml compares against; it is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose details are being fetched. It is non-null while the progress dialog is
	 * pending, is saved across recreation, and also delays the playlist reload in onCreate.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running detail fetch, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Root of the info dialog's layout, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	private int toolbarSwatchColor;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered, which is how
	 * onStart and onStop avoid registering or unregistering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean cacheServiceBound;
	private CacheSession cacheListener;

	/**
	 * The list shown in the recycler. Loads and expansions replace it wholesale, and after
	 * onServiceConnected it may be the very instance the service plays.
	 */
	private Playlist playlist;

	/**
	 * The reconciliation task started on cache connection; onStop cancels it and sets the field to
	 * null.
	 */
	private CacheStatusTask cacheStatusTask;

	/**
	 * updateSeekBar looks it up again on every call; onStop clears it, which stops progressUpdater
	 * from reposting itself.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Null marks the title as possibly stale: updateSeekBar only rewrites the title from the
	 * service when this is null, and playTrackAt and onStop set it to null so the next refresh
	 * does so.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Last text passed to setTrackTitle; it is compared with the no-track label and saved in the
	 * instance state.
	 */
	private String statusText;

	private MenuItem refreshMenuItem;

	/**
	 * Content of the track info dialog, filled by setTrackInfo or the callback classes and saved
	 * across recreation so a reopened dialog shows the same data.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * On connection, the service is taken from the binder and the playlists are reconciled. A
	 * non-empty service list that isSameAs the local one replaces the local instance so both share
	 * one object; an empty or missing service list receives the local playlist with autoplay off;
	 * a different non-empty list is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast requires the binder to be a ServiceBinder; the referenced service object
			// backs every later audioService call.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;
			updateSeekBar();
			// A service already paused on connection makes the clock blink at once, without
			// waiting for a state broadcast.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// After adopting the service's instance, shuffle and index changes on
						// playlist act directly on the list the service plays.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A refresh requested before the service connected is carried out here by playing
				// the first track.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			audioServiceBound = false;
		}
	};

	/**
	 * Selects this screen's cache file, then starts CacheStatusTask to bring the cache records of
	 * the playlist's items in line with the files and the service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// Must come before the task starts, since the task queries hasItem and getItem against
			// the selected cache.
			audioCacheService.selectCache("Audio269484_cache.dat");
			// Bring the cache states of the playlist's items in line with the loaded index
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.activity = Audio269484.this;
			cacheStatusTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Dispatches the control bar. Play, pause and stop go to the service as start-service intents;
	 * previous and next either move the service or, when it plays another list, only move this
	 * playlist's cursor; the shuffle and repeat indicators cycle the modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// Play hands the whole playlist to the service and starts at its current index, or
				// at 0 without a playlist; nothing happens before the service connects.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When this screen's playlist is playing, the service moves; otherwise only the
				// local cursor changes and the list is redrawn, and no playback starts.
				// isPlayingPlaylist being true guarantees audioService is non-null.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView recyclerView = playlistRecycler;
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView recyclerView = playlistRecycler;
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a click always switches to the
				// opposite state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Each click advances the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// with a toast naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					}
					break;
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					}
					break;
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					}
					break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as -1, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu. Each entry's group id is a MenuId action and its item id is the
	 * row position, which onContextItemSelected reads back. Track info is offered only when the
	 * row has an item, and the ringtone entry also needs phone service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MenuId.INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(MenuId.RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MenuId.NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MenuId.ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(MenuId.SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The row position travels as the item id and the action as the group id. A -1 position or
	 * unknown group falls through to the superclass; every known group returns true even when its
	 * preconditions fail, so nothing else handles it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case MenuId.INFO: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLive();
							gettingTrackInfoItem = audioItem;
							// showDialog creates the progress dialog the first time and calls
							// onPrepareDialog on every show, which is where the fetch for
							// gettingTrackInfoItem starts.
							showDialog(DialogId.GETTING_TRACK_INFO);
						}
					}
				}
				result = true;
				break;
				case MenuId.RINGTONE:
					if (ringtoneEnabled) {
						// Write-settings access is checked first; without it the settings screen
						// is requested, and onActivityResult resumes with the same type and
						// position.
						if (canWriteSettings()) {
							setRingtoneWithPermission(MenuId.RINGTONE, position);
						} else {
							requestWriteSettingsPermission(MenuId.RINGTONE, position);
						}
					}
					result = true;
					break;
				case MenuId.NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(MenuId.NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(MenuId.NOTIFICATION, position);
						}
					}
					result = true;
					break;
				case MenuId.ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(MenuId.ALARM, position);
						} else {
							requestWriteSettingsPermission(MenuId.ALARM, position);
						}
					}
					result = true;
					break;
				case MenuId.SHARE:
					if (shareContextEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(position);
							if (shareItem != null) {
								// formatTrackTitle combines title, artist, album and year, appends
								// the URI for remote items and wraps the result in the
								// listening_to text.
								String subject = formatTrackTitle(shareItem);
								if (subject.length() == 0) {
									subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					result = true;
					break;
				case MenuId.DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Only downloadable, non-live items are fetched. With the cache service
						// bound the call is direct; otherwise a DOWNLOAD intent starts the service
						// with the same URI, autoplay true here and false for a plain download.
						if (audioItem != null && audioItem.isDownloadable()) {
							if (!audioItem.type.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true);
								} else {
									Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					result = true;
				}
				break;
				case MenuId.DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (!audioItem.type.isLive()) {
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
					}
					result = true;
				}
				break;
				case MenuId.CANCEL_DOWNLOAD: {
					// Cancelling needs a bound cache service; there is no intent path for it.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					result = true;
				}
				break;
				case MenuId.DELETE_AUDIO_FILE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Deletion works both ways: directly through a bound cache service, or
							// through a DELETE intent that starts the service.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					result = true;
				}
				break;
				case MenuId.PLAY: {
					// Both play entries behave the same: the row becomes current and is sent to
					// the service.
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
				}
				result = true;
				break;
				case MenuId.PLAY_ALTERNATE: {
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
				}
				result = true;
				break;
				case MenuId.PAUSE: {
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the row is the current track of the list
						// the service plays; on any other row they do nothing but still report the
						// item handled.
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					result = true;
				}
				break;
				case MenuId.STOP: {
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					result = true;
				}
				break;
				// If the row is the service's current track, playback seeks to 0 and the stored
				// cache progress resets; for any other row only the cache progress resets, which
				// needs the cache service. The list is redrawn only when something changed.
				case MenuId.REWIND: {
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView recyclerView = playlistRecycler;
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				result = true;
				break;
				default:
					break;
			}
		}
		if (!result) {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Walks the playlist off the main thread, reconciling cache records with the files on disk and
	 * the service's playback, and returns whether anything changed so onPostExecute can redraw the
	 * list. It reads the activity's fields directly, so activity must be assigned before execute.
	 */
	final class CacheStatusTask extends AsyncTask {

		Audio269484 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both settings are read once, before the loop, so a change during the walk does
				// not affect it.
				boolean offlineModeEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the playlist is not the service's, rows are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem audioItem = (playlistIsCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					changed = false;
					// isCancelled is checked before each item, so cancel(true) from onStop ends
					// the walk between items.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentItem = item.matches(audioItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked downloaded is cleared unless offline mode is on
								// and its file exists; for example, with offline mode off every
								// downloaded flag is reset.
								if (cacheItem.downloaded && !(offlineModeEnabled && activity.isCachedFileAvailable(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading when auto-download is on.
								// Otherwise a PLAYING or STREAMING mark on a row that is not the
								// service's current track is reset to STOPPED.
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playlistIsCurrent || !currentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row takes STREAMING, PLAYING or PAUSED from the service
							// even without a cache record; when the service is neither playing nor
							// paused the row is left unchanged.
							if (playlistIsCurrent && currentItem) {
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
					// Without the service only the downloaded flags are checked; play states are
					// left as they are.
					int itemCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getItem(uri).downloaded
									&& !(offlineModeEnabled && activity.isCachedFileAvailable(uri))) {
								activity.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			// The untyped AsyncTask returns Object, so the flag is boxed here and cast back in
			// onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task skips the redraw, which matters after onStop has cancelled it.
			if (!isCancelled()) {
				if (changed && activity.playlistRecycler != null) {
					RecyclerView recyclerView = activity.playlistRecycler;
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Parks the request like setRingtoneWithPermission and, once confirmed, opens the system
	 * write-settings screen for this package with request code 50, which onActivityResult matches
	 * before retrying.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int id) {
		pendingRequestType = ringtoneType;
		pendingPosition = id;
		// Show an explanation to the user; the settings screen is opened once it is confirmed.
		DialogInterface.OnClickListener onConfirmListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
						int WRITE_SETTINGS_REQUEST = 50;
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestType = -1;
						pendingPosition = -1;
					}
					break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				onConfirmListener, onCancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirmListener, DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons use onConfirmListener, which tells them apart by its which argument; back
		// or an outside touch goes to onCancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onConfirmListener).setNegativeButton(android.R.string.no, onConfirmListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Context menu group ids. RINGTONE, NOTIFICATION and ALARM also serve as permission request
	 * codes in onRequestPermissionsResult, whose default branch passes any other code to the
	 * superclass.
	 */
	private static class MenuId {
		public static final int RINGTONE = 1;
		public static final int NOTIFICATION = 2;
		public static final int ALARM = 3;
		public static final int SHARE = 4;
		public static final int INFO = 6;
		public static final int DOWNLOAD_AND_PLAY = 11;
		public static final int DOWNLOAD = 12;
		public static final int CANCEL_DOWNLOAD = 13;
		public static final int PLAY = 14;
		public static final int PLAY_ALTERNATE = 15;
		public static final int PAUSE = 16;
		public static final int STOP = 17;
		public static final int REWIND = 18;
		public static final int DELETE_AUDIO_FILE = 19;
	}

	/**
	 * Ids given to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static class DialogId {
		static final int TRACK_INFO = 2;
		static final int GETTING_TRACK_INFO = 3;
	}

	/**
	 * Before Android M there is no runtime grant for system settings, so true is returned there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = android.provider.Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, shuffling each once; when
	 * both are the same instance the second shuffle is skipped, so the order is shuffled a single
	 * time. It then updates the icon, stores the mode name under PREFERENCE_PLAYLIST_MODE and
	 * shows the toast if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shouldShuffle = true;
				if (playlist != null) {
					if (serviceList.isSameInstance(playlist)) {
						shouldShuffle = false;
					}
				}
				if (shouldShuffle) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(PREFERENCE_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value right away.
				sharedPreferencesEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Preferences win: the stored name, or SEQUENTIAL when nothing is stored. The playlist and
	 * service fallbacks apply only when the preferences object is null. A stored name matching no
	 * constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PREFERENCE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// SHUFFLE changes only the tint and keeps whatever drawable the button already
					// shows.
					shuffleIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode through setRepeatMode and the local playlist through its field;
	 * the name is then stored under PREFERENCE_REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
				sharedPreferencesEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Works like getShuffleMode: the stored name wins, OFF is the default, and the other sources
	 * are consulted only without a preferences object.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(Audio269484.PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					// ONE_TRACK is the only state with its own drawable; ALL_TRACKS and OFF share
					// the plain repeat icon and differ by tint.
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reads both modes through the preference-backed getters, so the icons match what is stored
	 * rather than the current playlist's fields.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible as in an empty list,
	 * along with the playlist's state and current index. These go to the activity's own
	 * preferences, a different file from the mode preferences; updateList scrolls back to
	 * listIndex.
	 */
	private void saveListPosition() {
		if (playlistLayoutManager != null) {
			int index = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
				if (sharedPreferencesEditor != null) {
					sharedPreferencesEditor.putInt("listIndex", index);
					if (playlist != null) {
						sharedPreferencesEditor.putString("playerState", playlist.playbackState.name());
						sharedPreferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					sharedPreferencesEditor.commit();
				}
			}
		}
	}

	/**
	 * True for non-null text that differs from lastBadHtml; while lastBadHtml is null, any
	 * non-null text counts as new.
	 */
	private boolean isNewHtml(String newHtml) {
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	/**
	 * Moves the playlist cursor, then, if the adapter has an item at that row and the service is
	 * known, hands the playlist to the service with autoplay off and sends a play intent for that
	 * index. The same intent binds the service if it is not bound yet; otherwise the seek bar is
	 * refreshed immediately.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
		AudioItem selectedItem = (adapter != null) ? adapter.getItem(position) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling the view makes the next updateSeekBar rewrite the title from the service.
			trackTitleView = null;
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * False when the cache service is unbound or the URI is null or empty; otherwise checks that a
	 * file exists at the cache's path for the URI.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Hands newPlaylist to the service while keeping its place. Callers assign playlist first, so
	 * the instance check compares with newPlaylist itself. If the service's list is another
	 * instance that isSameAs newPlaylist, its current index carries over; if it plays a different
	 * list the method returns without handing anything over. The service's playback state is
	 * copied in either accepted case.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				if (!audioServicePlaylist.isSameInstance(playlist)) {
					if (!audioServicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the service's
					// current item; otherwise that item is looked up in newPlaylist, by item first
					// and then by URI. Example: the service sits at index 3 but its current item X
					// now appears at 5, so indexOf gives 5 and that becomes current.
					if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem oldCurrentItem = audioService.getCurrentItem();
						if (oldCurrentItem != null) {
							currentIndex = newPlaylist.indexOf(oldCurrentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(oldCurrentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or one outside the new list leaves newPlaylist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so quick mode changes replace the text of the same toast instead of
	 * queueing new ones.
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
	 * Builds "title (artist, album, year)" from whichever parts are present, then appends the URI
	 * for remote items. For example, title "Song", artist "Ann", year "1999" gives "Song (Ann,
	 * 1999)". Without a title the URI alone is used, or "" without one; a null item gives "". The
	 * result is always wrapped in the listening_to text.
	 */
	private String formatTrackTitle(AudioItem item) {
		String trackTitle;
		if (item != null) {
			trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = trackTitle + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					trackTitle = details + ")";
				}
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}
					trackTitle = trackTitle + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackTitle = item.uri;
				} else {
					trackTitle = "";
				}
			}
		} else {
			trackTitle = "";
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * A value of -1 means no custom toolbar color: the active tint is the toolbar theme's primary
	 * text color, left unchanged when no theme resolves. The inactive tint is the theme's
	 * secondary text color, or equals the active tint without a theme. Shuffle and repeat start
	 * inactive here; updateModeIcons may re-tint them.
	 */
	private void applyThemeColors(int customToolbarColor) {
		if (customToolbarColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeTintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeTintColor = customToolbarColor;
		}
		inactiveTintColor = activeTintColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTintColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeTintColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeTintColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeTintColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, a non-live
	 * item, and phone service for ringtones; each failure shows a long toast. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int position, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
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
	 * Throws for any type other than the three RingtoneManager types; every caller in this class
	 * passes one of those three.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int customToolbarColor) {
		// A swatch of -1 leaves the controls background unchanged; the tints are reapplied either
		// way.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(customToolbarColor);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the list position current for the next updateList, even if the
		// activity is later destroyed.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds both services, unregisters the receivers and drops cached views. onStart
	 * reverses each step, so the two must stay paired.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio269484_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			// The binding flag is cleared too, otherwise onStart would never bind again.
			audioServiceBinding = false;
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
		trackTitleView = null;
		seekBar = null;
		// A spinner left running would keep the refresh item expanded after the screen returns.
		stopRefreshAnimation();
	}

	/**
	 * Stops the blink timer and cancels any running detail fetch so neither acts on a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		progressBlinker.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * The view is looked up once and cached; before the controls exist the call does nothing.
	 */
	protected void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	protected void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved state and the stop
	 * checks still see the latest title.
	 */
	protected void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The playlist is published to the manager's static slot before the SAVE intent, which carries
	 * only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.action.SAVE", null, this, Audio269484_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio269484_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Publishes a playlist built without tracks but with id, source, modes and class name, then
	 * asks the manager to fill it from the four track resource arrays and save afterwards. The
	 * result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269484_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		// Same id as the inline build in onCreate, so both paths produce playlists with one
		// identity.
		playlistBuilder.id = "Audio269484" + "/playlist_" + PLAYLIST_ID;
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.className = getClass().getName();
		Audio269484_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269484_track_files);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269484_track_titles);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269484_track_descriptions);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269484_track_types);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, with this activity as click and context-menu listener, and
	 * afterwards only swaps its playlist. It then scrolls to the saved row. A pending refresh
	 * plays track 0 when the service is stopped, or paused on another playlist, and is cleared
	 * either way.
	 */
	private void updateList() {
		RecyclerView recyclerView = playlistRecycler;
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				playlistRecycler.setAdapter(new PlaylistAdapter(this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio269484));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				int playlistIndex = sharedPreferences.getInt("listIndex", 0);
				if (playlistLayoutManager != null) {
					playlistLayoutManager.scrollToPosition(playlistIndex);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * A missing telephony manager counts as having phone service; otherwise the phone type must
	 * differ from PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService = false;
		TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyService != null) {
			if (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				hasPhoneService = true;
			}
		} else {
			hasPhoneService = true;
		}
		return hasPhoneService;
	}

	/**
	 * True only when the service is known and this playlist isSameAs the service's; most playback
	 * controls and broadcast handlers gate on it.
	 */
	private boolean isPlayingPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Before the menu item exists, progressActive records the request so onCreateOptionsMenu can
	 * start the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * Starts the blink timer that toggles the current-time label while playback is paused.
	 */
	private void startBlinking() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	/**
	 * The label is forced visible because blinking may stop in its hidden phase; nothing happens
	 * until timeCurrentView has been looked up.
	 */
	private void stopBlinking() {
		if (progressBlinker != null && timeCurrentView != null) {
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Inflates the control stub, wires the buttons, sets up the recycler and restores saved
	 * fields, then obtains the playlist. When the manager is idle, an expandable list is loaded
	 * through it, otherwise the list is built inline from resource arrays and shown. When the
	 * manager is busy, its result arrives as a broadcast once onStart registers the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio269484_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			int inflatedId = -1;
			// -1 is View.NO_ID, so the inflated layout keeps its own id.
			controlsStub.setInflatedId(inflatedId);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
		playlistRecycler.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistRecycler.setLayoutManager(playlistLayoutManager);
		if (appNameId == -1) {
			appNameId = AppInfo.getLabelResource(this);
		}
		boolean playlistLoadDelayed = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_HTML);
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_GET_TRACK);
			// A pending detail fetch or an open info dialog delays the load, which makes it ignore
			// the saved copy's age.
			playlistLoadDelayed = showingTrackInfo;
			if (gettingTrackInfoItem != null) {
				playlistLoadDelayed = true;
			}
			trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(Audio269484.SAVED_STATE_NOW_PLAYING_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean(SAVED_STATE_PROGRESS_ACTIVE);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE);
		}
		refreshPending = false;
		boolean needPlaylistRefresh = false;
		// Only an idle manager gets a new request; otherwise a load or expansion is already
		// running.
		if (!Audio269484_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio269484_track_types, R.array.Audio269484_track_files);
			if (playlistExpandable) {
				long maxAgeMillis = 0L; // always reload while track info is pending
				if (!showingTrackInfo && !playlistLoadDelayed) {
					maxAgeMillis = 86400000L; // 24 hours
				}
				// needRefreshAction keeps the refresh item in the options menu.
				needPlaylistRefresh = true;
				needRefreshAction = needPlaylistRefresh;
				startPlaylistLoad(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.id = "Audio269484" + "/playlist_" + PLAYLIST_ID;
				final Playlist.PlaylistExpander trackBuilder = playlistBuilder.addTracks(this,
						R.array.Audio269484_track_files,
						R.array.Audio269484_track_titles,
						R.array.Audio269484_track_descriptions,
						R.array.Audio269484_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.className = getClass().getName();
				// The inline build is complete at once, so the list is shown without waiting for
				// any broadcast.
				playlist = trackBuilder.build();
				updateList();
			}
		} else {
			// Only a fresh start derives expandability again; after recreation the saved values
			// stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio269484_track_types, R.array.Audio269484_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion shows the spinner now; the PLAYLIST_EXPANDED or ERROR broadcast
			// stops it.
			if (Audio269484_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, adLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// The tints are applied with the theme defaults now and applied again when
		// onToolbarSwatchReady delivers the toolbar colors.
		applyThemeColors(-1);
	}

	/**
	 * Binds the audio service with a START intent unless it is bound or binding, binds the cache
	 * service, registers the three receivers and refreshes the seek bar. Each step is guarded so
	 * it is not repeated while onStop has not undone it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269484.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateSeekBar();
	}

	/**
	 * For expandable playlists, an EXPANDED status runs the expansion again and a SAVED status
	 * reloads with a 24-hour limit; any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio269484_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * When this screen's playlist is playing, sets the bar's range and the clocks from the service
	 * and attaches a drag listener; otherwise the bar is disabled. A position or duration of -1
	 * shows 0:00. While the service plays, progressUpdater is posted to tick every second.
	 */
	void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is playing;
						// programmatic progress updates pass through without feedback.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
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
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Posted on the seek bar every second while the service plays. It stops reposting once
	 * playback stops or onStop clears seekBar. A -1 position shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Pause shows only when playing and this screen's playlist is the service's; exactly one of
	 * the two buttons is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = false;
		if (isPlaying) {
			if (isPlayingPlaylist()) {
				showPause = true;
			}
		}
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Toggles the current time view on each tick so that it blinks while paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Nothing toggles before setCurrentTime has cached the view, and blinkVisible flips
			// only when the view exists.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves everything onCreate restores. The scroll offset is read from the live dialog only
	 * while it is shown; otherwise the key is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable(SAVED_STATE_GET_TRACK, gettingTrackInfoItem);
		}
		outState.putString(SAVED_STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_STATE_PROGRESS_ACTIVE, progressActive);
		outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATE_NOW_PLAYING_TEXT, statusText);
	}

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; renaming one loses state saved under
	 * the old key.
	 */
	private static final String SAVED_STATE_GET_TRACK = "GettingTrackInfo";
	private static final String SAVED_STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_STATE_NOW_PLAYING_TEXT = "StatusText";
	private static final String SAVED_STATE_PROGRESS_ACTIVE = "StartProgressWhenActionReady";
	private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Suffix of the playlist id built in onCreate and expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "752433_544913_269484";
	/**
	 * Preference file for the shuffle and repeat modes, separate from the activity's own
	 * preferences used for the list position.
	 */
	private static final String PREFERENCES_NAME = "com.velvavo.lgusndapplroffln.AudioActivity";
	private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * File name the playlist manager loads from and saves to.
	 */
	private static final String PLAYLIST_FILENAME = "Audio269484_playlist.json";

	/**
	 * Request code 50 matches the write-settings screen opened by requestWriteSettingsPermission.
	 * If access is now granted, the parked request continues into the storage permission step; if
	 * not, it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		final int WRITE_SETTINGS_REQUEST = 50;
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingPosition != -1) {
					setRingtoneWithPermission(pendingRequestType, pendingPosition);
				}
			} else {
				pendingRequestType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * With real metadata, the title gets the stream's song title two line breaks below the item
	 * title, and the stream section lists online status, listeners, peak, maximum and bitrate on
	 * separate lines. Null or empty metadata keeps only the item title and an empty stream
	 * section. Artist, album and year are always blank and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem audioItem, AudioResult trackMetadata) {
		if (trackMetadata != null && trackMetadata != AudioResult.empty()) {
			String newLine = System.getProperty("line.separator");
			if (trackMetadata.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + newLine + newLine + trackMetadata.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			trackInfoShoutcast = ((trackMetadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					+ newLine +
					getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) +
					newLine +
					getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) +
					newLine +
					getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) +
					newLine +
					getString(R.string.metadata_bitrate, trackMetadata.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the pending task and item at once, then, on the main-thread handler, swaps the
	 * progress dialog for the info dialog with its scroll position reset to the top.
	 */
	private void showTrackInfo(final AudioItem audioItem, final AudioResult trackMetadata) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DialogId.GETTING_TRACK_INFO);
					setTrackInfo(audioItem, trackMetadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DialogId.TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * TRACK_INFO inflates the info layout and keeps it in trackInfoView for onPrepareDialog; both
	 * OK and cancel clear showingTrackInfo. GETTING_TRACK_INFO is an indeterminate progress dialog
	 * whose cancel stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case DialogId.TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(Audio269484.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener onConfirmListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				dialog = new android.support.v7.app.AlertDialog.Builder(Audio269484.this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, onConfirmListener)
						.setOnCancelListener(onCancelListener)
						.create();
			}
			break;
			case DialogId.GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// If no task is running, cancelling only dismisses the dialog and leaves
						// gettingTrackInfoItem set.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DialogId.GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;
			default: {
				dialog = super.onCreateDialog(dialogId);
			}
			break;
		}
		return dialog;
	}

	/**
	 * Keeps the share item always visible when sharing is enabled, keeps the refresh item only
	 * when needRefreshAction is set, and starts a refresh animation that was requested before the
	 * menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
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
			if (progressActive) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The list position is saved before the expansion, so updateList can scroll back to it
			// when the new list arrives.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;
			case R.id.repeat_mode_all:
				// The repeat entries count as handled only when a playlist exists; otherwise they
				// pass to the superclass untouched.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Prefers the service's now-playing text unless it is the no-track label, adding the
			// URI for remote items. Without a service track it formats the playlist's current
			// item, and with no subject at all it falls back to the app name.
			case R.id.share: {
				String subject = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (subject.length() > 0) {
							subject = subject + " ";
						}
						subject = subject + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					subject = formatTrackTitle(playlist.getCurrentItem());
				}
				String shareText = subject.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : subject;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
			}
			break;
			case R.id.shuffle_mode_off:
				// The shuffle entries leave handled false after setting the mode, so
				// super.onOptionsItemSelected also receives them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the submenu entries that match the stored modes, so the menu reflects preferences
	 * rather than the playlist's fields.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId;
				switch (repeatMode) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * TRACK_INFO fills each section and hides its heading, divider and text together when its
	 * value is empty. GETTING_TRACK_INFO starts the fetch for gettingTrackInfoItem, or removes the
	 * dialog when there is no item.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == DialogId.TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll restore is posted so it runs after layout, once the
							// content height is known.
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
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == DialogId.GETTING_TRACK_INFO) {
			final AudioItem audioItem = gettingTrackInfoItem;
			if (audioItem != null) {
				// Live streams fetch metadata only when the URI differs from lastBadHtml;
				// otherwise the info dialog opens at once with empty metadata.
				if (audioItem.type.isLive()) {
					if (isNewHtml(audioItem.uri)) {
						gettingTrackInfoItem = audioItem;
						MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener() {
							@Override
							public void onError(String html, int code) {
							}

							@Override
							public void onResult(AudioResult metadata) {
								showTrackInfo(audioItem, metadata);
							}
						};
						MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, AudioResult.empty());
					}
				} else {
					gettingTrackInfoItem = audioItem;
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(AudioResult metadata) {
							showTrackInfo(audioItem, metadata);
						}
					};
					// Asset items are opened relative to the playlist folder inside the assets;
					// for example, folder "audio" and URI "a.mp3" give "audio/a.mp3". A failed
					// open clears the pending task and item and removes the progress dialog.
					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String filename = audioItem.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + filename : filename;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException exception) {
							exception.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DialogId.GETTING_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Non-asset items are passed to FileInfoTask by URI; its callback opens
						// the info dialog through showTrackInfo.
						FileInfoTask fileTask = new FileInfoTask(callback);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{audioItem.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DialogId.GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Forwards a metadata result to showTrackInfo for the item given at construction.
	 */
	static final class AudioItemLoadCallback implements MetadataFetchTask.ResultListener
	{
	    private final Audio269484 owner;
	    private final AudioItem item;

	    AudioItemLoadCallback(
	            Audio269484 owner,
	            AudioItem item)
	    {
	        this.owner = owner;
	        this.item = item;
	    }

	    @Override
	    public final void onResult(
	            AudioResult result)
	    {
	        this.owner.showTrackInfo(
	                this.item,
	                result);
	    }

	    @Override
	    public final void onError(
	            String html,
	            int error)
	    {
	        // Only error codes -3 and -1 keep the page in lastBadHtml; all other codes are
	        // dropped without any action.
	        switch (error)
	        {
	            case MetadataFetchTask.ERROR_HTTP:
	            case MetadataFetchTask.ERROR_BAD_HTML:
	                this.owner.lastBadHtml = html;
	                break;
	            default:
	                break;
	        }
	    }
	}

	/**
	 * Fills the info fields straight from a file or asset result and opens the info dialog without
	 * the handler step used by showTrackInfo, so it has to be invoked on the main thread. A null
	 * result leaves artist, album and year blank.
	 */
	static final class AudioTrackInfoCallback implements TrackInfoListener
	{
	    private final Audio269484 owner;
	    private final AudioItem item;

	    AudioTrackInfoCallback(
	            Audio269484 owner,
	            AudioItem item)
	    {
	        this.owner = owner;
	        this.item = item;
	    }

	    @Override
	    public final void onTrackInfo(
	            AudioResult info)
	    {
	        this.owner.removeDialog(
	                DialogId.GETTING_TRACK_INFO);

	        // The finished task is forgotten before the fields are filled in.
	        this.owner.trackInfoTask = null;

	        this.owner.trackInfoTitle = this.item.title;

	        if (info != null)
	        {
	            this.owner.trackInfoArtist = info.artist;
	            this.owner.trackInfoAlbum = info.album;
	            this.owner.trackInfoYear = info.year;
	        }
	        else
	        {
	            this.owner.trackInfoArtist = "";
	            this.owner.trackInfoAlbum = "";
	            this.owner.trackInfoYear = "";
	        }

	        this.owner.trackInfoShoutcast = "";
	        this.owner.trackInfoDescription = this.item.description;

	        this.owner.trackInfoScrollY = 0;

	        this.owner.showingTrackInfo = true;
	        this.owner.gettingTrackInfoItem = null;
	        this.owner.showDialog(
	                DialogId.TRACK_INFO);
	    }
	}

	/**
	 * Opens the info dialog showing only the item's title and description, after removing the
	 * progress dialog and clearing the pending task and item.
	 */
	static final class ResetTrackInfoTask implements Runnable
	{
	    private final Audio269484 owner;
	    private final AudioItem item;

	    ResetTrackInfoTask(
	            Audio269484 owner,
	            AudioItem item)
	    {
	        this.owner = owner;
	        this.item = item;
	    }

	    @Override
	    public final void run()
	    {
	        this.owner.removeDialog(
	                DialogId.GETTING_TRACK_INFO);

	        this.owner.trackInfoTask = null;
	        // Unlike AudioTrackInfoCallback, this forgets the pending item before the fields are
	        // filled in and the scroll position is reset.
	        this.owner.gettingTrackInfoItem = null;

	        this.owner.trackInfoTitle = this.item.title;
	        this.owner.trackInfoArtist = "";
	        this.owner.trackInfoAlbum = "";
	        this.owner.trackInfoYear = "";
	        this.owner.trackInfoShoutcast = "";
	        this.owner.trackInfoDescription = this.item.description;

	        this.owner.trackInfoScrollY = 0;

	        this.owner.showingTrackInfo = true;
	        this.owner.showDialog(
	                DialogId.TRACK_INFO);
	    }
	}
}
