/*
 * Runs a screen that lists a set of audio tracks, plays them through a bound AudioService and
 * tracks their cached copies through a bound AudioCacheService. The playlist is built straight
 * from string-array resources, or, when Playlist.isExpandable says so, it comes from
 * Audio269543_PlaylistManager, which loads, expands and saves it and answers with broadcasts that
 * PlaylistManagerReceiver turns into the displayed list. Control buttons and menu items mostly
 * send intents to AudioService, and AudioServiceReceiver applies the service's state, position and
 * title broadcasts to the seek bar, time labels and play/pause buttons. onStart binds both
 * services and registers the receivers, onStop undoes all of that, and shuffle and repeat modes
 * are kept in a shared-preferences file that getShuffleMode and getRepeatMode read back.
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
import com.velvavo.lgusndapplroffln.Playlist.RepeatMode;
import com.velvavo.lgusndapplroffln.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own adapter callback for
 * row taps and row context menus, so onClick, onItemClick and onCreateItemContextMenu all share
 * the playlist and audioService fields below.
 */
public class Audio269543 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {
	// State retention
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Each key pairs a put in onSaveInstanceState with a get in onCreate;
	 * STATE_START_PROGRESS_WHEN_ACTION_READY carries refreshSpinning and STATUS_TEXT carries
	 * statusText, so renaming one side alone silently loses that value after recreation.
	 */
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATUS_TEXT = "StatusText";
	
	/**
	 * Ids for the managed dialogs: showDialog creates them through onCreateDialog once and
	 * onPrepareDialog refills them on every show until removeDialog discards them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as the values held in
	 * pendingRequestCode, and requestStoragePermission and onRequestPermissionsResult map them to
	 * RingtoneManager types. REQUEST_WRITE_SETTINGS_PERMISSION is used only with
	 * startActivityForResult so onActivityResult can recognise the return from the system settings
	 * screen.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	private static final int REQUEST_SET_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_SET_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_SET_ALARM_PERMISSION = 3;
	
	/**
	 * PLAYLIST_FILENAME is the file the playlist manager loads, saves and expands into,
	 * PLAYLIST_PATH becomes the expander id for both resource-built and expanded lists, and
	 * AUDIO_CACHE_FILENAME is handed to selectCache when the cache service connects.
	 */
	private static final String PLAYLIST_FILENAME = "Audio269543_playlist.json";
	private static final String PLAYLIST_PATH = "Audio269543/playlist_752433_544913_269543";
	private static final String AUDIO_CACHE_FILENAME = "Audio269543_cache.dat";
	
	/**
	 * The first three keys go to the activity-private preferences from getPreferences, while
	 * PREF_REPEAT_MODE and PREF_PLAYLIST_MODE go to the named AudioActivity preferences file;
	 * PREF_PLAYLIST_MODE stores the shuffle mode's enum name.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	
	/**
	 * Reported as the analytics activity type and lower-cased by getEventName into "audio_event".
	 */
	private static final String AUDIO_TYPE = "Audio";
	
	private static boolean defaultFlag = true;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getLabelResource and the share
	 * actions use it for the fallback text.
	 */
	int appLabelRes = -1;
	/**
	 * Set only when onToolbarSwatchReady receives a colour other than -1, and then used as the
	 * music controls' background.
	 */
	private int toolbarSwatch;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved in the bundle and compared with the no_track string by the receivers.
	 */
	private String statusText;
	
	// Receiver to handle broadcasts
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart only when its field is null, and onStop
	 * unregisters it and nulls the field, so a start after a stop registers a fresh one.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	// Playlist management
	private Playlist playlist;
	/**
	 * True when the track list must go through the playlist manager rather than being built
	 * directly from resources; onStop and onRestart only touch the manager when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next onServiceConnected or refreshPlaylistList starts track 0 and then clears
	 * it; onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	private boolean configRetained;
	
	// Playlist display
	protected RecyclerView recyclerView;
	/**
	 * Kept so savePlaylistState can read the first fully visible row and refreshPlaylistList can
	 * scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;
	
	// Refresh action
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the list is
	 * expandable.
	 */
	private boolean needRefreshAction;
	
	// Runtime permissions handling
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, pendingRequestType holds the playlist row position taken from the context
	 * menu item id and is passed as the position argument of setRingtoneForType. Both fields are
	 * -1 while no permission request is waiting.
	 */
	private int pendingRequestType = -1;
	
	// Service binding
	private PlayerType playerType = PlayerType.STREAM;
	
	// Toast
	private Toast toast = null;
	/**
	 * These colours are used until applyToolbarTheme, called from onCreate and
	 * onToolbarSwatchReady, replaces them; tintColor is the toolbar theme's secondary text colour
	 * used for inactive shuffle and repeat icons.
	 */
	private int toolbarTextColor = -536870913;
	private int tintColor = -536870913;
	
	// Audio service
	private boolean serviceBound = false;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so after a disconnect or onStop it
	 * can still refer to the previously bound service.
	 */
	private AudioService audioService;
	/**
	 * Blocks onStart from binding again while a bind is still in flight; it is cleared together
	 * with serviceBound in onStop.
	 */
	private boolean serviceBinding = false;

	// Playback state
	private boolean blinkVisible = false;
	/**
	 * Looked up lazily and kept; updatePlayPauseButtons toggles them so that exactly one of play
	 * and pause is visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	// Options
	private boolean ringtoneEnabled = true;
	/**
	 * All options start enabled and gate which entries onCreateItemContextMenu adds and which
	 * groups onContextItemSelected acts on.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	// UI handler
	private final Handler mainHandler = new Handler();
	
	// Display rotation at creation
	private int displayRotation = -1;
	
	// Audio cache service
	private boolean cacheBound;
	/**
	 * Like audioService, the reference survives a disconnect; cacheBound is what onStart and
	 * onStop check.
	 */
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Cleared when the cache service disconnects; nothing shown here assigns it.
	 */
	private CacheSession cacheHandle;
	
	// Track info dialogue
	boolean showingTrackInfo;
	/**
	 * The inflated track info layout, read by onPrepareDialog to fill fields and by
	 * onSaveInstanceState to capture the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset restored from the bundle, or reset to 0 by showTrackInfo, and applied by a
	 * posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose information is being fetched; set before the progress dialog is shown, saved as a
	 * parcelable, and cleared when results arrive, the fetch is cancelled or it fails.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task, cancelled from the progress dialog's cancel listener and from
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's URI in isNewHtml; volatile so a value stored from the metadata
	 * task's error callback is visible to the UI thread that reads it.
	 */
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	
	// Handle the parent activity
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	
	// Player service connection
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder; any other binder type throws ClassCastException
			// here.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs after audioService is assigned because updateSeekBar reads position and
			// duration from it.
			updateSeekBar();
			
			// Set status if necessary
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// Connecting to an already paused service restarts the blinking time label that
				// Paused broadcasts would otherwise have started.
				startBlinking();
			}

			// If the service already holds an equivalent list, this activity adopts the service's
			// instance so both share one current index and state; if the service's list is missing
			// or empty it receives ours; a different non-empty list is left alone.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSameAs(audioPlaylist)) {
						playlist = audioPlaylist;
						// startIndex 0 and autoplay off keep the binding itself from starting
						// playback.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					// The service has no playlist yet, so give it ours
					audioService.setPlaylist(playlist);
					// Same reset as above, so handing over the list does not start a track.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				
				// A refresh requested before the service was bound is carried out here by playing
				// the first track.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			// Icons are refreshed here because getRepeatMode and getShuffleMode can fall back to
			// the service's modes.
			updateModeIcons();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps the old reference, and onStop then
			// skips unbindService.
			serviceBound = false;
		}
	};
	
	// Cache service connection
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Binding also carries a ServiceBinder whose serviceRef yields the cache service
			// instance.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			
			// The cache file is chosen before the sync task starts so its lookups hit this
			// activity's cache.
			audioCacheService.selectCache(AUDIO_CACHE_FILENAME);
			// A new sync task starts on every connection; onStop cancels and drops it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio269543.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// audioCacheService is not cleared, so null checks elsewhere still pass after a
			// disconnect.
			cacheBound = false;
			cacheHandle = null;
		}
	};
	
	// Flashes the current time while paused
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Before setCurrentTimeText has looked the view up the tick does nothing.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipping after each tick alternates visible and invisible; stopBlinking forces
				// VISIBLE so a stop never leaves the label hidden.
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Progress updater
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Each run reads the position once and reschedules itself only while the service
			// reports playing, so pausing or stopping ends the chain.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// -1 means the service has no position; the label then shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					// The one-second delay sets how often the bar and label advance during
					// playback.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	// Shows the playback position and duration of the current track.
    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop nulls it. It is enabled only when
        // the service plays this activity's playlist; its maximum is the track duration so
        // progress and TimeFormatter share one unit.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
	        // When another list is playing, or no service is bound, the bar stays disabled and the
	        // listener and buttons are left untouched.
	        if (audioService != null && isCurrentPlaylistPlaying()) {
		        seekBar.setEnabled(true);
		        
		        // Without a loaded track the bar is zeroed and the time labels keep their previous
		        // text.
		        if (audioService.hasTrack()) {
			        seekBar.setMax(audioService.getDuration());
			        // The title is filled only while the view reference is null, which playTrackAt
			        // and onStop arrange to force a fresh display.
			        if (trackTitleView == null) {
			        	setTrackTitle(audioService.getNowPlayingText());
					}
			        
					// Example: a position of 65000 with a millisecond TimeFormatter would show
					// 1:05; -1 shows 0:00 and a zero bar.
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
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
			        
					// Starts the progressUpdater chain only when playback is running.
					if (audioService.isPlaying()) {
		        		seekBar.postDelayed(progressUpdater, 1000L);
		        	}
				} else {
					seekBar.setProgress(0);
				}
				
				// Set the seekbar change listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// The fromUser check keeps programmatic setProgress calls from
						// progressUpdater and the broadcasts from seeking the service.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing to do
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing to do
					}
				});
				
				// Buttons are synchronised at the end, after the bar reflects the service's state.
				updatePlayPauseButtons(audioService.isPlaying());
	        } else {
		        // A disabled bar blocks user seeks while another list or no service is active.
		        seekBar.setEnabled(false);
	        }
        }
    }

	/**
	 * Stores the text before touching the view, so statusText is current even when the layout has
	 * no title view.
	 */
	private void setTrackTitle(String title) {
		// Display the track title
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Lazily finds and caches the view; a missing view makes the call a no-op.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button appears only when the service is playing and its list is this
		// activity's, so playback of another list shows the play button here.
		boolean showPause = isPlaying && isCurrentPlaylistPlaying();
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
	
	/**
	 * Starting is guarded only by the blinker reference; BlinkTimer decides the tick interval.
	 */
	private void startBlinking() {
		if (statusBlinker != null) {
			statusBlinker.start();
		}
	}
	
	private void stopBlinking() {
		// Stopping requires the time view to have been looked up, and then makes it visible so a
		// paused blink does not leave it hidden.
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Resets bar and label to the start, looking the bar up again if onStop dropped it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Both icons are driven from the persisted modes, not directly from the playlist.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * Lower-cases AUDIO_TYPE and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return AUDIO_TYPE.toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio269543_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return AUDIO_TYPE;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Names of parent activity classes come from a resource array used by the base class.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		// This is a top-level activity
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Reachability is checked with the "material" argument through the shared static resolver.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not used; the writable-settings state is checked again because the
		// system settings screen reports no meaningful result.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				// If the permission is now granted and a request was recorded, the flow continues
				// to the storage permission step with the saved code and row.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestType != -1) {
						requestStoragePermission(pendingRequestCode, pendingRequestType);
					}
				} else {
					// The user declined.
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
				break;
			default:
				break;
		}
		
		// The base class still receives every result, including this request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		// Each case sends an intent built from the service's own action strings and class, so the
		// service handles it as a start command even though it is already bound.
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						// Set the playlist in case it has changed
						audioService.setPlaylist(playlist);
						// Play first hands the current list to the service, in case a reload
						// replaced it, and resets startIndex before asking it to play.
						audioService.startIndex = 0;
						
						// If it was paused, this will restart
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						
						// The track index is the playlist's current index, or 0 when there is no
						// list; PLAYER_TYPE is sent as 0.
						intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
						
						startService(intent);
						
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						// If it was playing, this will pause
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev: 
					// When the service is playing this list, it moves to the previous track
					// itself; otherwise only the local cursor moves and the rows are redrawn
					// without starting playback.
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						// Without a list the prev and next buttons only toast error_no_playlist.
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
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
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
					// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the persisted
					// mode.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
					// showing its own toast.
					RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				default: break;
			}
		}
	}

	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SEQUENTIAL and any other mode reset the drawable and use the secondary tint, while
			// SHUFFLE keeps the current drawable and uses the brighter toolbar text colour as the
			// on state.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		// The local list is reshuffled every time SHUFFLE is chosen, even when it was already
		// shuffling.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The service's copy is reshuffled only when its order differs from the local
				// list, so a list shared with the service keeps the single shuffle just applied.
				if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(shuffleMode);
		
		// Save shuffle mode
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// mode.
				editor.commit();
			}
		}
		
		// Menu selections pass null and stay silent; only the button path shows a toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the plain repeat
				// drawable and marks itself on with the toolbar text colour.
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		// The service receives the mode through its setter while the local list's field is written
		// directly; both are set before the icon and preference update.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);

		// Save repeat mode
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private void setRingtoneForType(int position, int type) {
		// Setting a sound needs mounted external storage, a playlist, a valid row and a non-live
		// item; each failed check toasts its own message instead.
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				// An invalid position leaves audioItem null, which leads to the could-not-get-item
				// toast.
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
					// Live streams are refused with a message naming the requested sound type.
					if (audioItem.type.isLive()) {
						String typeName = getTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService receives the item, the playlist folder and the
						// RingtoneManager type; its outcome comes back as a broadcast to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}
	
	//
	// Permissions handling
	//
	
	private boolean canWriteSettings() {
		// Below Android M this reports true without asking the system.
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// M or newer can just check with the system
			canWriteSettings = Settings.System.canWrite(this);
		}
		
		return canWriteSettings;
	}
	
	/**
	 * The code and row are recorded first because the answer only arrives later in
	 * onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int requestType) {
		// Need to record which type was requested
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		
		// Display a message
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens this app's own entry on the write-settings screen,
						// and the result returns under REQUEST_WRITE_SETTINGS_PERMISSION.
						intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					// showPermissionDialog wires both buttons to this listener, so the negative
					// button lands here and clears the pending request.
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// The user declined.
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				// The user declined by dismissing the dialog.
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		};
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}
	
	/**
	 * Three outcomes: show a rationale dialog, request the permission straight away, or, when it
	 * is already granted, act at once. Example: long-pressing row 4 and choosing alarm calls this
	 * with (3, 4), which ends in setRingtoneForType(4, TYPE_ALARM).
	 */
	private void requestStoragePermission(int writePermissionRequest, int type) {
		// Need to record which type was requested
		pendingRequestCode = writePermissionRequest;
		pendingRequestType = type;
		
		// First check to see if we should show a "why"
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// A rationale is shown only when the platform says one is due, usually after an
			// earlier denial.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display a message
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// The request code is the pending code, so onRequestPermissionsResult
							// can tell which sound type was wanted.
							case DialogInterface.BUTTON_POSITIVE:
								// Request storage permission
								ActivityCompat.requestPermissions(Audio269543.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// The user declined.
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// The user declined by dismissing the dialog.
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				};
				
				showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
			} else {
				// No explanation needed, request permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingRequestCode);
			}
		} else {
			// Permission has already been granted
			switch (pendingRequestCode) {
				// The granted path dispatches here and clears the pending state immediately,
				// because no callback will follow.
				case REQUEST_SET_RINGTONE_PERMISSION:
					setRingtoneForType(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_PERMISSION:
					setRingtoneForType(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_PERMISSION:
					setRingtoneForType(pendingRequestType, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			
			// Clear the pending request
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// A grant performs the recorded action; a denial just falls through to the reset below.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForType(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForType(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForType(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// Codes not used by this screen go to the base class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// The pending state is cleared for every result, including codes passed to the base class.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}
	
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
    		DialogInterface.OnCancelListener cancelListener) {
		// One listener handles both buttons and switches on the button id; the cancel listener
		// covers a back press or an outside tap.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, okListener)
				.setNegativeButton(android.R.string.no, okListener)
				.setOnCancelListener(cancelListener)
				.create().show();
    }
    
	private String getTypeName(int type) {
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
				// Only the three RingtoneManager types have names; any other value throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeName;
	}
	
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as none.
        boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The menu item id carries the row position and the group id selects the action, matching
		// how onCreateItemContextMenu builds groups 1 to 4 and 6.
		boolean handled;
		int index = menuItem.getItemId();
		// An id of -1 carries no row, so the base class handles it.
		if (index != -1) {
			switch (menuItem.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						// If settings can be written the flow goes straight to the storage
						// permission; otherwise it first asks for write-settings access and
						// resumes in onActivityResult. Groups 2 and 3 follow the same chain.
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_SET_RINGTONE_PERMISSION, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE_PERMISSION, index);
						}
					}
					handled = true;
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_SET_NOTIFICATION_PERMISSION, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_PERMISSION, index);
						}
					}
					handled = true;
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_SET_ALARM_PERMISSION, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM_PERMISSION, index);
						}
					}
					handled = true;
					break;
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								// Share selected track
								String activityText = describeItem(audioItem);
								// An empty description falls back to a listening_to message built
								// from the app name.
								if (activityText.length() == 0) {
									activityText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, activityText);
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
					handled = true;
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLive();
							// Only the item is recorded here; showing the progress dialog makes
							// onPrepareDialog start the actual fetch.
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;
				case 11: // Play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						// Downloads are offered only for downloadable, non-live items.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								// The third argument is true here and false in the cache-only
								// group, mirroring the AUTOPLAY extra sent when the service is not
								// bound.
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								// Without a bound cache service the request goes through a
								// started-service intent carrying the URI and the autoplay flag.
								Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
								startService(intent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				// Same as the previous group but downloads for the cache only, with autoplay off.
				case 12: // Cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
								startService(intent);
							}
						}

					}
					handled = true;
					break;
				case 13:
					// Cancelling needs a bound cache service; otherwise the selection does
					// nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				// Groups 14 and 15 both just play the selected row.
				case 14: 
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 15:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 16:
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the service holds this list and the row is
						// valid, and they reset startIndex and autoplay first.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
							// If it was playing, this will pause
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed;
						// Rewinding seeks the service to 0 when it plays this list and clears the
						// cached progress; for other lists only the cached progress is cleared.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							// Rows are redrawn only when one of the progress resets ran.
							audioCacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				// Deleting uses the bound cache service when present, otherwise a DELETE intent to
				// the cache service.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				default:
					// Group ids not listed here go to the base class.
					handled = super.onContextItemSelected(menuItem);
					break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio269543_activity_title);

        // The control bar lives in a ViewStub that is inflated here before any button lookups.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
        	musicControls.setLayoutResource(R.layout.music_controls);
        	// NO_ID (-1) leaves the inflated view with the id from its own layout.
        	musicControls.setInflatedId(-1);
        	if (musicControls.inflate() == null) {
        		musicControls.setVisibility(View.GONE);
        	}
        }

        // Button click handlers
        if (playButton == null) {
        	// The button fields may already be set, so the lookup runs only when they are null.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
        	repeatButton.setOnClickListener(this);
        }

        // Set up the list view items, based on a custom list adapter
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler must exist in audio_main; later code such as playTrackAt and the receivers
        // uses recyclerView without a null check.
        recyclerView.setHasFixedSize(true);

        // Create the layout manager (vertical orientation by default)
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

	    // Resolved once and kept, since the share fallback needs it.
	    if (appLabelRes == -1) {
	        appLabelRes = AppInfo.getLabelResource(this);
	    }
	    
	    //
	    // Restore from bundle if necessary
	    //
	    
	    boolean trackInfoPending;
	    // Bundle state is restored before the playlist is loaded so the track-info flags can shape
	    // the load below.
	    if (savedInstanceState != null) {
		    // Check if we are showing track information
		    showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
		    
		    lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			
			// Get any item whose track information was being fetched
			pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// True when an item was being fetched or the info dialog was showing.
			trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST); 
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
		    trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

		    // Restore the status text
		    statusText = savedInstanceState.getString(STATUS_TEXT);
		    // The restored title is written back to the view at once.
		    if (statusText != null) {
			    setTrackTitle(statusText);
		    }
		    
            // Restore spinning refresh icon
		    refreshSpinning = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
		    // The refresh item's visibility and the expandable flag come back with the bundle, so
		    // they need not be recomputed while the manager is busy.
		    needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
		    playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
	    } else {
		    trackInfoPending = false;
	    }
	    
		// A fresh activity never carries a refresh request over from an earlier instance.
		pendingRefresh = false;
		// When the manager is idle the list is started here; when it is busy, its broadcast will
		// deliver the list to PlaylistManagerReceiver.
		if (!Audio269543_PlaylistManager.isLoading(this)) {
			// Expandable lists go through the manager, which answers with PLAYLIST_LOADED or
			// PLAYLIST_NOT_LOADED; while track info is being restored the maximum age passed is 0
			// instead of a day.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio269543_track_types, R.array.Audio269543_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved playlist up to a day old unless track information is being restored
				loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Build the playlist directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A non-expandable list is built synchronously from the track resources with the
				// persisted modes, so it is ready before onStart binds the service.
				expander.id = PLAYLIST_PATH;
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Audio269543_track_files, R.array.Audio269543_track_titles,
						R.array.Audio269543_track_descriptions, R.array.Audio269543_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				// This list carries the same id and class name that expandPlaylist uses, so
				// playlist equality checks compare consistently.
				playlist = resourceExpander.build();
				
				// Refresh playlist list
				refreshPlaylistList();
			}
		} else {
			// On a fresh start the flags are computed here, because the manager's broadcast will
			// not set them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio269543_track_types, R.array.Audio269543_track_files);
			}
			
			// Check to see if we are expanding the list
			if (Audio269543_PlaylistManager.isExpanding(this)) {
				// If the manager is mid-expansion the spinner is shown or deferred until the menu
				// exists.
				showRefreshSpinner();
			}
		}
		
		// Set the volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    // Load the advertisement if necessary
        AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // The default display's rotation is recorded once at creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
        	displayRotation = defaultDisplay.getRotation();
        }
		
		// -1 asks applyToolbarTheme to take the text colour from the toolbar theme;
		// onToolbarSwatchReady may replace it later.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The progress dialog is indeterminate and only signals that onPrepareDialog has
			// started a fetch.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling with Back stops the task and clears the item, then removes the dialog
				// so the next show creates and prepares it afresh.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) { 
						// This is called when the Back button is pressed
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				// Set the view
				.setView(trackInfoView)
				// Add action buttons
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Nothing to do here other than exit
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Nothing to do here other than exit
						showingTrackInfo = false;
					}
				})
				.create();
				break;
			// Ids this class does not know are passed to the base class.
			default: dialog = super.onCreateDialog(id);
		}
			
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items
		android.view.MenuInflater inflater = getMenuInflater();
		// The menu is built from audio_list_options_menu, then trimmed by the flags below.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item is always shown in the action bar with the share
		// icon; otherwise it is removed.
		if (shareMenuEnabled) {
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
		
		// Show expansion if needed
		if (needRefreshAction) {
			// The item is kept so the spinner can be shown and hidden later; without the refresh
			// action it is removed and the reference nulled.
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			// If an expand is in progress, show a progress indicator
			if (refreshSpinning) {
				// Replays a spinner request made before the menu existed.
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Invoke the superclass to handle adding other menu items
		boolean retVal = super.onCreateOptionsMenu(inflater, menu, false);
		
		return retVal;
	}
	
	private void showRefreshSpinner() {
		// Expanding the refresh item's action view is what displays progress; with no item yet,
		// the request is remembered in refreshSpinning.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			// Show it once the menu item exists
			refreshSpinning = true;
		}
	}
	
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even without a menu item, so a deferred request is dropped as well.
		refreshSpinning = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The blinker is stopped so no tick runs against a destroyed activity.
		statusBlinker.stop();
		
		// Cancel any async get process
		if (trackInfoTask != null) {
			// cancel(true) may interrupt the running task; the task reference and the pending item
			// are then dropped.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		
		// Clear references
		audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		
		int itemId = item.getItemId();
		switch (itemId) {
			// This item only reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retVal = true;
				break;
		    case R.id.repeat_mode_off:
			    // Repeat items need a playlist; without one they return false and fall through to
			    // the base class.
			    if (playlist != null) {
				    setRepeatMode(Playlist.RepeatMode.OFF, null);
				    retVal = true;
			    } else {
				    retVal = false;
			    }
			    break;
		    case R.id.repeat_mode_single:
			    if (playlist != null) {
				    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				    retVal = true;
			    } else {
				    retVal = false;
			    }
			    break;
		    case R.id.repeat_mode_all:
			    if (playlist != null) {
				    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				    retVal = true;
			    } else {
				    retVal = false;
			    }
			    break;
		    case R.id.shuffle_mode_on:
		    	// Shuffle items set the mode but return false, so the base class also receives the
		    	// selection.
		    	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			    retVal = false;
			    break;
		    case R.id.shuffle_mode_off:
		    	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			    retVal = false;
			    break;
			case R.id.refresh:
				// Save the current list position before the playlist is rebuilt
				savePlaylistState();
				
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				retVal = true;
				break;
			case R.id.share:
				// Share current track
				String activityText = "";
				String listenMessage;
				
				// First check if there is a current track
				if (audioService != null && audioService.hasTrack()) {
					// The service's now-playing text is used unless it is empty or equals the
					// no_track string.
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listenMessage = getString(R.string.listening_to, title);
						activityText = listenMessage;
					}
					
					// The current item's URI is appended, separated by a space, when the item
					// shows its URL.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl()) {
						if (activityText.length() > 0) {
							activityText = activityText + " ";
						}
						activityText = activityText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// With no active service track, the playlist's current item is described
					// instead.
					activityText = describeItem(playlist.getCurrentItem());
				}
				// An empty result falls back to a listening_to message using the app name.
				if (activityText.length() == 0) {
					activityText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, activityText);
				startActivity(intent);
				retVal = true;
		        break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				retVal = true;
				break;
			default:
				retVal = false;
		}
		
		// The base class is consulted only when this method did not claim the item.
		return retVal || super.onOptionsItemSelected(item);
	}
	
	private String describeItem(AudioItem audioItem) {
		// Builds "title (artist, album, year)" from whichever parts are non-empty. Example: title
		// "Intro", no artist, album "Live", year "Y" gives "Intro (Live, Y)"; with no extras it is
		// just "Intro".
		String activityText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			String url;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of artist, album or year is
				// present.
				if (hasArtist || hasAlbum || hasYear) {
					activityText = title + " (";
					if (hasArtist) {
						activityText += artist;
						if (hasAlbum) {
							activityText += ", ";
							activityText += album;
						}
						if (hasYear) {
							activityText += ", ";
							activityText += year;
						}
					} else if (hasAlbum) {
						activityText += album;
						if (hasYear) {
							activityText += ", ";
							activityText += year;
						}
					} else if (hasYear) {
						activityText += year;
					}
					activityText += ")";
				} else {
					activityText = title;
				}
				// The URI is appended after a space only when the item shows its URL.
				if (audioItem.showsUrl()) {
					if (activityText.length() > 0) {
						activityText = activityText + " ";
					}
					activityText = activityText + audioItem.uri;
				}
			} else if ((url = audioItem.uri) != null && url.length() > 0) {
				// With no title the URI alone is used; with neither, the text stays empty.
				activityText = audioItem.uri;
			}
		}
		// The text is always wrapped by the listening_to format before returning, even when the
		// item yielded nothing.
		activityText = getString(R.string.listening_to, activityText);
		
		return activityText;
	}

	/**
	 * Registered in onStart for the service's state, text, position, track and error broadcasts;
	 * each one is ignored unless the service is playing this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only react when this activity's playlist is the one being played
			if (isCurrentPlaylistPlaying()) {
				// PlaybackState.valueOf throws for a null or unknown state string, so the service
				// must send a valid enum name.
				if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
					intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					
					PlaybackState playbackState = PlaybackState.valueOf(stateText);
					switch (playbackState) {
						// Preparing already shows the pause button and zeroed progress before
						// playback actually starts.
						case Preparing: 
		                    if (audioService != null) {
		                		setTrackTitle(audioService.getNowPlayingText());
		                    }
		                    updatePlayPauseButtons(true);
		                    stopBlinking();
		                    if (seekBar != null) {
		                    	seekBar.setProgress(0);
		                    }
		                    setCurrentTimeText("0:00");
		                    break;
						// Stopped resets the bar and the buttons and blanks the title, unless the
						// title already shows the no_track text.
						case Stopped:
							resetProgress();
		                    updatePlayPauseButtons(false);
		                    stopBlinking();
		                    // Clear the current track unless no track is shown
		                    if (statusText != null) {
			                    // Only a title that is not no_track is cleared, so that message
			                    // stays on screen.
			                    if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
			                    }
		                    }
		                    break;
						case Playing:
		                    // Playing re-reads duration and position through updateSeekBar, which
		                    // also restarts the progress chain.
		                    updateSeekBar();
							updatePlayPauseButtons(true);
		                    stopBlinking();
		                    break;
						// Paused keeps the position on screen and blinks it.
						case Paused:
							updatePlayPauseButtons(false);
		                    startBlinking();
		                    break;
						default: break;
					}
					
					// Rows are redrawn after any state change so their playing markers follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position defaults to 0.
						int seekPosition = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
	                	setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string so the title never shows blank from
					// this broadcast.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						// Suppress this text when stopped
		        		if (audioService != null 
		        				&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
		        				&& statusText != null) {
		                    // While the service is stopped, new text is blanked unless no_track is
		                    // showing, matching the Stopped case above.
		                    if (!statusText.equals(getString(R.string.no_track))) {
		                    	nowPlayingText = "";
		                    }
		        		}
					}
					// Display the track title in the status bar
					setTrackTitle(nowPlayingText);
				} else if (!"com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)
						&& "com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
					// Error messages replace the title; TRACK_CHANGED takes no action here.
					String message = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do
		}
	}
	
	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the cache
	 * service's path for it; static with an explicit activity so the background task can call it.
	 */
	private static boolean isCachedFile(Audio269543 activity, String uri) {
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(activity.audioCacheService.getPath(uri)).exists();
	}

	/**
	 * doInBackground reconciles cache entries with the files on disk and with the service's
	 * current item, then onPostExecute redraws the list if any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by cacheConnection before execute; every step reads the activity's fields through
		 * it.
		 */
		Audio269543 activity;
		
		@Override
		protected final void onCancelled() {
			// Nothing to do
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// A cancelled task or a missing recycler skips the redraw.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed;
			// Both a playlist and a cache service are needed; otherwise nothing changes.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// When caching is disabled, checkCachedFiles is false and every item marked
				// downloaded is unmarked, whether or not its file exists.
				boolean checkCachedFiles = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the lists differ, AudioItem.empty() is compared instead, so sameItem is
					// true only for rows matching the service's current item in the same list.
					AudioItem serviceCurrentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int displayListSize = activity.playlist.size();
					changed = false;
					// The loop also checks isCancelled so onStop can end it between items.
					for (int i = 0; i < displayListSize && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean sameItem = audioItem.matches(serviceCurrentItem);
							// Only items the cache already knows get their flags and states
							// reconciled.
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Drop the downloaded flag if the cached file can no longer be found
								if (cacheItem.downloaded && !(checkCachedFiles && isCachedFile(activity, uri))) {
									// Example: an item marked downloaded whose file was deleted
									// gets its flag cleared and marks the pass as changed.
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading when auto-download is on;
								// otherwise a PLAYING or STREAMING state on any row other than the
								// service's current item is reset to STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// Download only if streamable and not live
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) && (!sameList || !sameItem)) {
									// Ensure that no item is playing or streaming other than the current service item
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state is then forced from the service: STREAMING
							// or PLAYING while playing, PAUSED when paused, so a playing track
							// reports a change on every pass.
							if (sameList && sameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()){
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the downloaded flags are checked against the files
					// on disk.
					int displayListSize = activity.playlist.size();
					changed = false;
					for (int i = 0; i < displayListSize && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getItem(uri).downloaded
									&& !(checkCachedFiles && isCachedFile(activity, uri))) {
								activity.audioCacheService.setDownloaded(uri, false);
								changed = true;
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
			
			// The result is boxed because the raw AsyncTask passes an Object to onPostExecute.
			return new Boolean(changed);
		}
	}

	/**
	 * Registered in onStart for the manager's loaded, not-loaded, saved, expanded and error
	 * broadcasts, and turns each one into list, icon and spinner updates.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// updateService decides whether the new list is also pushed to the service after
			// syncServicePlaylist.
			boolean updateService = true;
			RepeatMode repeatMode;
			ShuffleMode shuffleMode;
			
			String action = intent.getAction();
			// A load result replaces the list only when the manager returns one.
			if ("com.velvavo.lgusndapplroffln.Audio269543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the playlist to a service that has none or the same one
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					// No service, or a service already holding a different list, means the service
					// is not updated.
					updateService = false;
				}
				
				// Modes are read from preferences before the list is adopted, so persisted choices
				// override those stored in the file.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				// Get the playlist from the Playlist Manager service
				Playlist loadedPlaylist = Audio269543_PlaylistManager.getCurrentPlaylist();
				// Adopting the manager's list happens before syncServicePlaylist, which compares
				// the service's list with the new one.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Copies the service's current index and playback state onto the new list and
					// gives it to the service.
					syncServicePlaylist(playlist);
					
					// Refresh the playlist list
					refreshPlaylistList();
					updateModeIcons();
					
					// The adopted list is written straight back through the manager.
					savePlaylistToFile();
					
					// updateService can only be true with a non-null audioService, so the
					// dereference is covered.
					if (updateService) {
						// Set in the service
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					// The seek bar is updated after the service has the list, so
					// isCurrentPlaylistPlaying sees the match.
					updateSeekBar();
					
					// Set status if necessary
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, it is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.velvavo.lgusndapplroffln.Audio269543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The expansion result follows the load path, minus the file save, since
				// expandPlaylist asks the manager to save after expanding.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				// Set the new playlist
				Playlist expandedPlaylist = Audio269543_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Refresh the playlist list
					refreshPlaylistList();
					updateModeIcons();
					
					if (updateService) {
						// Set in the service
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// Hide progress animation
				hideRefreshSpinner();
			} else if (!"com.velvavo.lgusndapplroffln.Audio269543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.velvavo.lgusndapplroffln.Audio269543.PlaylistManager.broadcast.ERROR".equals(action)) {
				// An error occurred in the Playlist Manager
				String statusName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
				// A missing status is ignored, and PlaylistStatus.valueOf throws for an unknown
				// name.
				if (statusName != null) {
					// Only ERROR_EXPANDING hides the spinner that expandPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							// Hide progress animation
							hideRefreshSpinner();
							break;
						default: 
							// Nothing to do
							break;
					}
				}
			}
		}
	}
	
	// Carries the current position and state over from the service's playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service or no list there is nothing to sync.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The playlist field has already been set to newPlaylist by the callers, so this
				// asks whether the service holds that exact instance; if it does, only the state
				// is copied.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A service playing a different list is left completely untouched,
						// including its playlist.
						return;
					}
					// The service's index is trusted while it points at the service's current
					// item; otherwise the item is searched for in the new list, first by item and
					// then by URI.
					int index = servicePlaylist.getCurrentIndex();
					// Example: a service index of -1 with the current item sitting at row 5 of the
					// new list makes index 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid in the new list leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Playback state is copied whenever the service has a list, so the rows can show
				// it.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service receives the new list with startIndex 0 whether or not it had a list
			// before.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected void onPause() {
		// Pausing saves the scroll position, playback state and current index to preferences.
		super.onPause();
		
		// Save to shared preferences
		savePlaylistState();
		
		configRetained = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog, each section is shown only when its text is non-empty; otherwise
		// the heading, divider and text are all hidden.
		super.onPrepareDialog(id, dialog);

		// Track information display
		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled when the flag is off or the view is missing.
			if (this.showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					// An empty title shows the track_has_no_title string instead of blank.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album and year sections follow the same show-or-hide pattern as the
				// title.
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
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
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
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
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
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						// The scroll view is only scrolled when a description is present.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Scrolling is posted so it runs after the new text has been laid out;
							// before that the offset could be clamped.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing the progress dialog is what starts the fetch for pendingTrackItem.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live items query stream metadata, while files and assets read their own tags.
				if (item.type.isLive()) {
					// A URI equal to lastBadHtml is not fetched again; the dialog then shows just
					// the item's own fields.
					if (isNewHtml(item.uri)) {
						// Store the item that is currently being examined
						pendingTrackItem = item;
						MetadataResultListener listener = new MetadataResultListener(this, item);
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[]{item.uri});
					} else {
						// No metadata to fetch, so just display the item
						showTrackInfo(item, AudioResult.empty());
					}
				} else {
					// Store the item that is currently being examined
					pendingTrackItem = item;
					// The same listener serves both the asset and the file task.
					AssetResultListener listener = new AssetResultListener(this, item);
					// Assets are opened through the AssetManager and files are read by URI.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							// Get the asset path to load
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
							// or empty folder uses "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor, which lands in the catch below.
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							// On failure the task and item are cleared before the error is
							// reported.
							trackInfoTask = null;
							pendingTrackItem = null;
							
							if (mainHandler != null) {
								// The failure runs later through the handler, so the dialog is
								// removed after this prepare call has finished.
								mainHandler.post(new AssetFailureRunnable(this, item));
							}
						}
					} else {
						// Non-asset items are read from their URI by a FileInfoTask.
						FileInfoTask fileInfoTask = new FileInfoTask(listener);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{item.uri});
					}
				}
			} else if (mainHandler != null) {
				// No pending item means nothing to fetch, and the clear is posted through the
				// handler.
				mainHandler.post(new PendingClearRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show current shuffle mode
		MenuItem submenu = menu.findItem(R.id.shuffle_mode);
		// The checked radio item reflects the persisted shuffle mode, with any non-SEQUENTIAL mode
		// shown as on.
		if (submenu != null) {
			SubMenu shuffleMenu = submenu.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem item = null;
				ShuffleMode shuffleMode = getShuffleMode();
				int resourceId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					resourceId = R.id.shuffle_mode_off;
				} else {
					resourceId = R.id.shuffle_mode_on;
				}
				item = shuffleMenu.findItem(resourceId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		// Show current repeat mode
		MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
		if (repeatSubmenu != null) {
			SubMenu repeatMenu = repeatSubmenu.getSubMenu();
			if (repeatMenu != null) {
				MenuItem item = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resourceId;
				// Unknown repeat modes are shown as off.
				switch (repeatMode) {
					case OFF:
						resourceId = R.id.repeat_mode_off; 
						break;
					case ONE_TRACK:
						resourceId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resourceId = R.id.repeat_mode_all;
						break;
					default:
						resourceId = R.id.repeat_mode_off; 
						break;
				}
				item = repeatMenu.findItem(resourceId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		// Invoke the superclass to handle adding other menu items
		boolean retVal = super.onPrepareOptionsMenu(menu);
		
		return retVal;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable lists are refreshed on restart, according to the manager's last status.
		if (playlistExpandable) {
			AdHelper.resume();
			
			PlaylistStatus playlistStatus = Audio269543_PlaylistManager.getStatus(this);
			// A list left in the EXPANDED state is expanded again.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// A saved list is reloaded if it is at most 86400000 ms, one day, old.
				loadPlaylistWithMaxAge(86400000L);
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
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag goes true when a configuration change retains state, and the next onPause
		// resets it.
		configRetained = true;
		
		// Invoke the superclass method
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Invoke the supertype method
		super.onSaveInstanceState(savedInstanceState);
		
		// Save state
		if (pendingTrackItem != null) {
			// The item is stored only when a fetch is pending, so onCreate can resume the progress
			// dialog's work.
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}
		savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		// The info strings are always written, null or not, so a restored dialog can be refilled.
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		// The spinner, refresh item and expandable flags are saved so onCreate can skip
		// recomputing them while the manager is busy.
		savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The player type is re-read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind the service if necessary
		if (!serviceBound && !serviceBinding) {
			// The flag is set before bindService so a second onStart before connection does not
			// bind twice.
			serviceBinding = true;
			// Binding uses the START action with PLAYER_TYPE 0, and BIND_AUTO_CREATE creates the
			// service if it is not running.
			Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound only when not already bound.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		
		// Register the audio service receiver
		if (audioServiceReceiver == null) {
			// The filter uses the default category alongside the five service broadcast actions.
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
		
		// Register the set ringtone service receiver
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
			IntentFilter intentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269543.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269543.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269543.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		// audioService is still whatever a previous connection left, or null on first start;
		// onServiceConnected repeats this update once binding completes.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable list is saved on stop unless the manager is already saving.
		if (playlistExpandable) {
			// Save the playlist if it is not being saved
			if (!Audio269543_PlaylistManager.isSaving(this)) {
				savePlaylistToFile();
			}
		}
		
		// Stop the cache synchronisation task
		if (cacheSyncTask != null) {
			// The sync task is cancelled so it stops between items and skips the list redraw.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind the player service
		if (serviceBound) {
			// Both flags are reset so the next onStart binds again; audioService itself is kept.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		// Every receiver registered in onStart is unregistered here and its field nulled, so the
		// next start registers afresh.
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
		
		// Clear references
		trackTitleView = null;
		// Dropping the view references forces fresh lookups, and a fresh title, on the next start.
		seekBar = null;
		
		// The spinner is hidden on stop and re-shown only if a later expansion starts.
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int colour, int textColour) {
		// A colour of -1 leaves the control bar's background untouched.
		if (colour != -1) {
			this.toolbarSwatch = colour;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarSwatch);
			}
		}
		// The text colour is applied even when no swatch colour arrived.
		applyToolbarTheme(textColour);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * -1 means the text colour comes from the toolbar theme's primary text colour, and the tint
	 * becomes that theme's secondary text colour derived from it.
	 */
	private void applyToolbarTheme(int colour) {
		// -1 means take the text colour from the toolbar theme
		if (colour == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.toolbarTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.toolbarTextColor = colour;
		}
		// Without a toolbar theme the tint simply equals the text colour.
		this.tintColor = toolbarTextColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarTextColor);
		}

		// Play, pause, prev, next and the time and title texts use the text colour.
		View playView = findViewById(R.id.play);
		if (playView != null) {
			ImageView playImageView = (ImageView) playView;
			playImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		View pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			ImageView pauseImageView = (ImageView) pauseView;
			pauseImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		View trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) {
			TextView trackTitleTextView = (TextView) trackTitleView;
			trackTitleTextView.setTextColor(toolbarTextColor);
		}
		View currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			TextView currentTimeTextView = (TextView) currentTimeView;
			currentTimeTextView.setTextColor(toolbarTextColor);
		}

		View prevView = findViewById(R.id.prev);
		if (prevView != null) {
			ImageView prevImageView = (ImageView) prevView;
			prevImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		View nextView = findViewById(R.id.next);
		if (nextView != null) {
			ImageView nextImageView = (ImageView) nextView;
			nextImageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		View shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			ImageView shuffleImageView = (ImageView) shuffleView;
			// Shuffle and repeat start with the inactive tint; updateShuffleIcon and
			// updateRepeatIcon switch active modes to the text colour.
			shuffleImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		View repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			ImageView repeatImageView = (ImageView) repeatView;
			repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		View totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			TextView totalTimeTextView = (TextView) totalTimeView;
			totalTimeTextView.setTextColor(toolbarTextColor);
		}
	}

	boolean isNewHtml(String uriString) {
		// False for a null URI or one equal to lastBadHtml; true otherwise.
		boolean match = false;
		if (uriString != null && !uriString.equals(lastBadHtml)) {
			match = true;
		}
		
		return match;
	}

	@Override
	protected void setContentView() {
		// Set the layout and associated resources
		setContentView(R.layout.audio_main);
	}

    private Playlist.RepeatMode getRepeatMode() {
    	// Both mode getters read the shared AudioActivity file, where an absent key yields OFF.
    	Playlist.RepeatMode repeatMode = null;
    	
    	// Load repeat mode
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// Enum valueOf throws IllegalArgumentException if the stored name no longer matches a
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(
					sharedPreferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		
		// The playlist, service and default fallbacks apply only when the preferences object is
		// null.
		if (repeatMode == null) {
			if (playlist != null) {
				// First look at current list mode
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				// Use the service's mode
				repeatMode = audioService.getRepeatMode();
			} else {
				// Use the default mode
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
    	
		return repeatMode;
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
    	// An absent key yields SEQUENTIAL, and a stored name that matches no constant throws.
    	Playlist.ShuffleMode shuffleMode = null;
    	
    	// Load shuffle mode
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					sharedPreferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		// Same fallback order as getRepeatMode: playlist, then service, then SEQUENTIAL.
		if (shuffleMode == null) {
			if (playlist != null) {
				// First look at current list mode
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				// Use the service's mode
				shuffleMode = audioService.getShuffleMode();
			} else {
				// Use the default mode
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
    	
		return shuffleMode;
    }
    
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		// The manager answers asynchronously with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
		// PlaylistManagerReceiver handles.
		Intent loadIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269543.PlaylistManager.action.LOAD", null,
				this, Audio269543_PlaylistManager.class);
		loadIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The age limit is passed in milliseconds.
		loadIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
    }
    
    private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269543.PlaylistManager.action.SAVE", null,
				this, Audio269543_PlaylistManager.class);
		saveIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The intent carries only the filename, so the list is handed over through the manager's
		// static current playlist first.
		Audio269543_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
    }
    
	private void savePlaylistState() {
		if (layoutManager != null) {
			// The first completely visible row is what refreshPlaylistList scrolls back to.
			int topView = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and 0 is saved instead.
			if (topView == -1) {
				topView = 0;
			}

			// Get the shared preferences to save the currently selected list index
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			// These values go to the activity-private preferences, not the AudioActivity file used
			// for modes.
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, topView);
					if (playlist != null) {
						// Playback state and current index are stored only when a playlist exists.
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					
					// Commit the changes
					editor.commit();
				}
			}
		}
	}
	
    private boolean isCurrentPlaylistPlaying() {
    	// Despite the name, this is true whenever the service holds a list equal to ours, whatever
    	// its playback state.
    	boolean isPlaying = false;
		if (audioService != null) {
	    	if (playlist != null) {
	    		Playlist audioServicePlaylist = audioService.getPlaylist();
	    		isPlaying = playlist.isSameAs(audioServicePlaylist);
	    	}
		}
		
		return isPlaying;
    }
    
	private void expandPlaylist() {
		// The application context is used for the intent, since the expansion can outlive this
		// activity.
		Intent expandIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269543.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio269543_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_PATH;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The manager is seeded with an empty list carrying this list's id, modes and class name,
		// and fills it from the resource arrays named in the extras.
		Audio269543_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269543_track_files);
		expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269543_track_titles);
		expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269543_track_descriptions);
		expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269543_track_types);
		expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager is told to save after expanding, which is why the EXPANDED handler does not
		// save.
		expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		// Show progress animation
		showRefreshSpinner();
	}
	
	/**
	 * Refresh the playlist view.
	 */
	private void refreshPlaylistList() {
		// Nothing happens until the recycler exists.
		if (recyclerView != null) {
			// Make sure the recycler view is populated
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			// The adapter is created once; later calls only swap its playlist.
			if (adapter == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269543));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			
			// Try to set the selection to the last selected row
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
                // Scrolls to the row saved by savePlaylistState, or to row 0 when none was saved.
                int index = sharedPreferences.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			
			// Restart playback if a refresh was requested
			if (pendingRefresh && playlist != null && audioService != null) {
				// A pending refresh plays track 0 only if the service is stopped, or paused on
				// another list.
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Playback of our own list, playing or paused, is left alone and the request is
				// simply cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
            // A single toast is reused, so a new message replaces the text of the one already
            // showing instead of queueing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                // Set the text
                toast.setText(message);
                
                // Show the message
                toast.show();
            }
        }
	}
	
	@Override
	public void onItemClick(int position) {
		// Play the track
		if (position >= 0) {
			// Negative positions are ignored.
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Group ids encode the action and item ids the row position, which onContextItemSelected
		// reads back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// The track info entry is offered only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry additionally requires telephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	private void playTrackAt(int requiredIndex) {
		// Set current track in playlist for persistence
		if (playlist != null) {
			// The index is recorded even when no item or service is available, so it persists with
			// the list.
			playlist.setCurrentIndex(requiredIndex);
		}
		
		// Make sure we have an item
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is taken from the adapter, so its list must be the one the adapter shows.
		AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(requiredIndex) : null;
		if (audioItem != null && audioService != null) {
			// Set the playlist in case it has changed
			audioService.setPlaylist(playlist);
			// The service gets the current list with startIndex 0 and autoplay off before the play
			// intent names the track.
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// If it was paused, this will restart
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", requiredIndex);
			startService(intent);

			// Reset the track title for full redisplay
			trackTitleView = null;
			
			// If not yet bound, the same intent is used to bind; otherwise the seek bar is
			// refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	void showTrackInfo(final AudioItem item, final AudioResult trackMetadata) {
		// This can run from a task callback, so only field resets happen here and the UI work is
		// posted to the main handler.
		trackInfoTask = null;
		pendingTrackItem = null;

		// Display the audio track information in a dialogue
		if (mainHandler != null) {
			// The posted run removes the progress dialog, fills the info fields, resets the scroll
			// offset and shows the info dialog.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Remove the progress dialogue
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					fillTrackInfo(item, trackMetadata);
					
					// Open the track information dialogue
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	private void fillTrackInfo(AudioItem item, AudioResult trackMetadata) {
		// Stream metadata is used only when the result is present and not the shared empty
		// instance.
		if (trackMetadata != null && trackMetadata != AudioResult.empty()) {
			String newline = System.getProperty("line.separator");
			// Example: item title "Radio" and song title "Tune" give "Radio", a blank line, then
			// "Tune".
			if (trackMetadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + trackMetadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Five lines: online when status is non-zero, otherwise offline; then current and
			// unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast = 
					(trackMetadata.status != 0 ?
						getString(R.string.metadata_status_online) :
						getString(R.string.metadata_status_offline)) + newline +
					getString(R.string.metadata_current_listeners, 
						trackMetadata.currentListeners, trackMetadata.uniqueListeners) + newline + 
					getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + newline + 
					getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + newline +
					getString(R.string.metadata_bitrate, trackMetadata.bitrate);
		} else {
			// Just display the title
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared on every fill, so those sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description; 
	}

	// Receives metadata for a live stream
	private class MetadataResultListener implements MetadataFetchTask.ResultListener {
		// Store the item that is currently being examined
		private final AudioItem item;
		/**
		 * Keeps the item so a result is shown for the item that was requested, not whatever is
		 * pending later.
		 */
		private MetadataResultListener(Audio269543 activity, AudioItem item) {
			this.item = item;
		}
		
		public void onResult(AudioResult trackMetadata) {
			showTrackInfo(this.item, trackMetadata);
		}
		
		public void onError(String html, int code) {
			// For codes -3 and -1 the page is kept in lastBadHtml; every other code is ignored.
			switch (code) {
				// The page is stored without showing any dialog, and the progress dialog stays
				// until cancelled.
				case MetadataFetchTask.ERROR_HTTP:
				case MetadataFetchTask.ERROR_BAD_HTML:
					lastBadHtml = html;
					break;
				default:
					break;
			}
		}
	}
	
	// Receives information read from an asset or file
	private class AssetResultListener implements TrackInfoListener {
		// Store the item that is currently being examined
		private final AudioItem item;
		/**
		 * Both asset and file results are routed through showTrackInfo with the captured item.
		 */
		private AssetResultListener(Audio269543 activity, AudioItem item) {
			this.item = item;
		}
		
		public void onTrackInfo(AudioResult trackMetadata) {
			showTrackInfo(this.item, trackMetadata);
		}
	}
	
	// Reports that the asset could not be opened
	private class AssetFailureRunnable implements Runnable {
		@SuppressWarnings("hiding")
		private Audio269543 activity;
		private AudioItem item;
		
		/**
		 * Carries the activity and item so the posted failure can run outside onPrepareDialog.
		 */
		private AssetFailureRunnable(Audio269543 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public void run() {
			// Removing the progress dialog before the toast leaves no stale spinner over the
			// message.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}
	
	// Clears the pending item
	private class PendingClearRunnable implements Runnable {
		@SuppressWarnings("hiding")
		private Audio269543 activity;
		
		/**
		 * Posted when the progress dialog is prepared without an item.
		 */
		private PendingClearRunnable(Audio269543 activity) {
			this.activity = activity;
		}
		
		@Override
		public void run() {
			activity.pendingTrackItem = null;
		}
	}
}
