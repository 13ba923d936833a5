/*
 * Plays a playlist of audio tracks in an activity with play, pause, seek, shuffle and repeat
 * controls, per-track context actions and a track-info dialog, while playback runs in a bound
 * AudioService and download state lives in a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or asks the playlist manager service to load or expand
 * it, and PlaylistManagerReceiver installs the result and hands it to the player service. onStart
 * binds both services and registers the broadcast receivers, and onStop releases each binding and
 * receiver, so broadcasts reach the activity only between those two calls. The playlist field, the
 * audioService reference and the pending ringtone type and index are shared by the click handlers,
 * the receivers and the permission callbacks, which run one after another across dialogs and
 * system screens.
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
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener that refreshPlaylistView passes to PlaylistAdapter, so row taps arrive in onItemClick
 * and row menus in onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio269477 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	private static boolean logEnabled;
	/**
	 * One checker shared by every instance; isParentReachable asks it through isReachable with
	 * this activity and "material".
	 */
	private static AndromoActivity.ParentChecker themeChecker;
	/**
	 * Label resource id used for the share fallback text; -1 means it has not been looked up yet,
	 * and onCreate fills it from AppInfo.getLabelResource.
	 */
	int appLabelRes;
	/**
	 * Last toolbar colour from onToolbarSwatchReady, painted as the music controls background.
	 */
	private int toolbarColor;
	/**
	 * Last text put in the title view by setTrackTitle; saved in instance state and compared with
	 * the no_track string by AudioServiceReceiver to decide whether a stop or a text change should
	 * blank the title.
	 */
	private String statusText;
	/**
	 * Set when playerConnection connects and cleared only in onDestroy, so it outlives the unbind
	 * in onStop; each use checks it for null first.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Set before bindService so onStart does not bind a second time while the first binding still
	 * waits for onServiceConnected; onStop resets it together with serviceBound.
	 */
	private boolean bindRequested;
	private AudioCacheService cacheService;
	private boolean cacheConnected;
	private CacheSession cacheSession;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Background pass started when the cache service connects; onStop cancels it and drops the
	 * reference.
	 */
	private CacheSyncTask syncTask;
	/**
	 * These allow flags are never changed after the constructor sets them true; each gates both
	 * its context menu entry and the matching branch of onContextItemSelected.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean shareMenuEnabled;
	/**
	 * Ringtone action waiting for a permission: type 1, 2 or 3 (ringtone, notification, alarm, the
	 * same numbers as the context menu groups) and the playlist row. Both hold -1 when nothing is
	 * pending, and the dialogs, onActivityResult and onRequestPermissionsResult reset them to -1
	 * when they finish with a request.
	 */
	private int pendingType;
	private int pendingIndex;
	private boolean retainedConfig;
	/**
	 * Root view of the track-info dialog, inflated in onCreateDialog and searched by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Text and scroll offset shown by the track-info dialog; filled by fillTrackInfo and kept in
	 * instance state so a recreated activity can show the same dialog again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for the progress dialog; onPrepareDialog reads it to start
	 * a task, and showTrackInfo or a cancel clears it. It is saved under GettingTrackInfo so a
	 * recreated activity fetches again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running fetch task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared with an item's uri by differsFromLastHtml: a live item whose uri equals it skips
	 * the metadata fetch. Saved and restored with the instance state.
	 */
	volatile String lastTrackInfoHtml;
	private Playlist playlist;
	/**
	 * True when the track arrays need the playlist manager to expand them; it picks loading
	 * through the manager over building in place, turns on the refresh menu action, and makes
	 * onStop save and onRestart reload the playlist.
	 */
	private boolean playlistExpandable;
	private boolean needsPlaylistReload;
	protected RecyclerView playlistRecycler;
	protected LinearLayoutManager playlistLayoutManager;
	/**
	 * Read from PodcastPreferences in onStart; the constructor value holds until then.
	 */
	private PlayerType playerType;
	/**
	 * Views cached by their setters; onStop nulls titleView and seekBar so the next lookup finds
	 * the current views, and playTrack nulls titleView so refreshSeekBar reloads the title.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Refresh item from the last options menu, null when the menu has no refresh action.
	 * refreshAnimating remembers a spinner request made before the menu existed, and
	 * needsRefreshAction says whether the menu keeps the refresh item at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needsRefreshAction;
	/**
	 * Single toast reused by showToast, so a new message replaces the one on screen rather than
	 * queueing behind it.
	 */
	private Toast toast;
	/**
	 * Tints from applyToolbarTheme: primaryColor for the controls and active mode indicators,
	 * secondaryColor for inactive indicators.
	 */
	private int primaryColor;
	private int secondaryColor;
	/**
	 * Phase of the paused-state blink; each tick shows or hides the current time and then flips
	 * it.
	 */
	private boolean blinkOn;
	/**
	 * True while the track-info dialog is meant to be on screen; saved in instance state and
	 * cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * Created with the activity, so it posts to the main thread's looper; used to run dialog
	 * changes from fetch callbacks there.
	 */
	private final Handler handler;
	private BlinkTimer blinkController;
	private Runnable progressUpdater;
	private int lastRotation;
	/**
	 * Kept as fields so onStop can unbind with the same connection objects that were bound.
	 */
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	
	static {
		Audio269477.logEnabled = true;
		themeChecker = new AndromoActivity.ParentChecker();
	}
	
	/**
	 * Sets -1 as the none value for the label resource, the pending ringtone request and the last
	 * rotation, and builds the two service connections and the two UI runnables that later methods
	 * start and stop.
	 */
	public Audio269477() {
		this.appLabelRes = -1;
		this.pendingType = -1;
		this.pendingIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.primaryColor = -536870913;
		this.secondaryColor = -536870913;
		this.serviceBound = false;
		this.bindRequested = false;
		this.ringtoneAllowed = true;
		this.notificationAllowed = true;
		this.alarmAllowed = true;
		this.shareAllowed = true;
		this.shareMenuEnabled = true;
		this.blinkOn = false;
		this.handler = new Handler();
		this.lastRotation = -1;
		// On connect: stores the service, refreshes the seek bar, restores the blink for a service
		// already paused, and reconciles the activity's playlist with the one the service already
		// holds.
		this.playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				// The binder must be a ServiceBinder; any other IBinder makes this cast throw
				// ClassCastException.
				Audio269477.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				Audio269477.this.serviceBound = true;
				// Comes after audioService is set because refreshSeekBar reads it to enable the
				// bar and show position and duration.
				Audio269477.this.refreshSeekBar();
				// A paused service keeps the current time still, so the time blinks to mark the
				// paused state, which can exist before the activity binds.
				if (Audio269477.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					Audio269477.this.startBlinking();
				}
				// Three cases: the service holds a non-empty playlist that isSameAs the
				// activity's, so the activity adopts the service's instance and both share one
				// current index; the service holds none or an empty one, so it is given the
				// activity's; or it holds a different non-empty playlist, which is left untouched.
				if (Audio269477.this.playlist != null && Audio269477.this.audioService != null) {
					final Playlist playlist = Audio269477.this.audioService.getPlaylist();
					if (playlist != null && playlist.size() != 0) {
						if (Audio269477.this.playlist.isSameAs(playlist)) {
							Audio269477.this.playlist = playlist;
							Audio269477.this.audioService.startIndex = 0;
							Audio269477.this.audioService.setAutoPlay(false);
							final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio269477.this.playlistRecycler.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(playlist);
							}
						}
					}
					else {
						Audio269477.this.audioService.setPlaylist(Audio269477.this.playlist);
						Audio269477.this.audioService.startIndex = 0;
						Audio269477.this.audioService.setAutoPlay(false);
					}
					if (Audio269477.this.needsPlaylistReload) {
						Audio269477.this.playTrack(0);
						Audio269477.this.needsPlaylistReload = false;
					}
				}
				// The indicators come from the saved modes, which loadShuffleMode and
				// loadRepeatMode read from preferences rather than from the service.
				Audio269477.this.updateModeIndicators();
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				// Only the flag is cleared; audioService keeps the old reference, and onStart
				// binds again only once onStop has also reset bindRequested.
				Audio269477.this.serviceBound = false;
			}
		};
		// On connect the cache service is pointed at this activity's cache file before
		// CacheSyncTask starts, so the task's lookups run after the cache is chosen.
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				Audio269477.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				Audio269477.this.cacheConnected = true;
				Audio269477.this.cacheService.selectCache("Audio269477_cache.dat");
				// Bring the cache states of the playlist's items in line with the loaded index
				Audio269477.this.syncTask = new CacheSyncTask();
				// The task reaches the playlist and both services through this field, so it must
				// be set before execute.
				Audio269477.this.syncTask.activity = Audio269477.this;
				Audio269477.this.syncTask.execute();
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				// Clearing cacteConnected is what lets the next onStart bind the cache service
				// again.
				Audio269477.this.cacheConnected = false;
				Audio269477.this.cacheSession = null;
			}
		};
		// Each timer tick flips the current-time label between visible and invisible; stopBlinking
		// stops the timer and forces the label visible, so it is not left hidden when playback
		// resumes.
		this.blinkController = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (Audio269477.this.currentTimeView != null) {
					if (Audio269477.this.blinkOn) {
						Audio269477.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						Audio269477.this.currentTimeView.setVisibility(View.INVISIBLE);
					}
					Audio269477.this.blinkOn = !Audio269477.this.blinkOn;
				}
			}
		});
		// Updates the bar and time label from the service position and posts itself again after
		// 1000 ms while the service reports playing, so the loop ends by itself at the first tick
		// after playback stops. A position of -1 shows as 0:00.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (Audio269477.this.audioService != null && Audio269477.this.seekBar != null) {
					final int position = Audio269477.this.audioService.getPosition();
					if (position != -1) {
						Audio269477.this.seekBar.setProgress(position);
						Audio269477.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						Audio269477.this.seekBar.setProgress(position);
						Audio269477.this.setCurrentTimeText("0:00");
					}
					if (Audio269477.this.audioService.isPlaying()) {
						Audio269477.this.seekBar.postDelayed(Audio269477.this.progressUpdater, 1000L);
					}
				}
			}
		};
	}
	
	/**
	 * Builds the share text for an item. With a title, the non-empty artist, album and year follow
	 * in parentheses, separated by commas: title "Song", artist "A", empty album and year "1999"
	 * give "Song (A, 1999)", and no details give "Song". A remote item then gets a space and its
	 * uri appended. Without a title the uri alone is used, and a null item, or one with neither
	 * title nor uri, gives an empty string. The result fills R.string.listening_to.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
		final String empty = "";
		String nowPlaying;
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				int hasArtist;
				if (artist != null && artist.length() > 0) {
					hasArtist = 1;
				}
				else {
					hasArtist = 0;
				}
				int hasAlbum;
				if (album != null && album.length() > 0) {
					hasAlbum = 1;
				}
				else {
					hasAlbum = 0;
				}
				int hasYear;
				if (year != null && year.length() > 0) {
					hasYear = 1;
				}
				else {
					hasYear = 0;
				}
				String text = title;
				if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
					String withDetails = title + " (";
					if (hasArtist != 0) {
						String withArtist = withDetails + artist;
						if (hasAlbum != 0) {
							withArtist = withArtist + ", " + album;
						}
						String withYear = withArtist;
						if (hasYear != 0) {
							withYear = withArtist + ", " + year;
						}
						withDetails = withYear;
					}
					else if (hasAlbum != 0) {
						String withAlbum = withDetails + album;
						if (hasYear != 0) {
							withAlbum = withAlbum + ", " + year;
						}
						withDetails = withAlbum;
					}
					else if (hasYear != 0) {
						withDetails += year;
					}
					text = withDetails + ")";
				}
				nowPlaying = text;
				if (audioItem.isRemote()) {
					String prefix = text;
					if (text.length() > 0) {
						prefix = text + " ";
					}
					nowPlaying = prefix + audioItem.uri;
				}
			}
			else {
				final String uri = audioItem.uri;
				nowPlaying = empty;
				if (uri != null) {
					nowPlaying = empty;
					if (uri.length() > 0) {
						nowPlaying = audioItem.uri;
					}
				}
			}
		}
		else {
			nowPlaying = "";
		}
		return this.getString(R.string.listening_to, new Object[] {
			nowPlaying
		});
	}
	
	/**
	 * Entry for the ringtone actions once write-settings access is held. The request is stored
	 * first because the rationale dialog and the permission result read it back later. With
	 * storage write permission already granted it acts at once, mapping type 3 to the alarm type 4
	 * that setAudioAs and getTypeLabel expect; otherwise it asks for the permission, showing the
	 * rationale dialog first when Android says one is due.
	 */
	private void setAsWithPermission(final int pendingType, final int pendingIndex) {
		this.pendingType = pendingType;
		this.pendingIndex = pendingIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								Audio269477.this.pendingType = -1;
								Audio269477.this.pendingIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// The pending type doubles as the request code, so
								// onRequestPermissionsResult receives 1, 2 or 3 and knows which
								// action to finish.
								ActivityCompat.requestPermissions(Audio269477.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio269477.this.pendingType);
								break;
							}
							default: {
								Audio269477.this.pendingType = -1;
								Audio269477.this.pendingIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio269477.this.pendingType = -1;
						Audio269477.this.pendingIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
			}
		}
		else {
			// Any other type does nothing here but still clears the request.
			switch (pendingType) {
				case 1: {
					this.setAudioAs(pendingIndex, 1);
					break;
				}
				case 2: {
					this.setAudioAs(pendingIndex, 2);
					break;
				}
				case 3: {
					this.setAudioAs(pendingIndex, 4);
					break;
				}
				default: {
					break;
				}
			}
			this.pendingType = -1;
			this.pendingIndex = -1;
		}
	}
	
	/**
	 * maxAgeMillis is the longest age, in milliseconds, that a saved playlist may have and still be loaded. 0
	 * asks for a fresh load.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		// Handled by the playlist manager service; the outcome comes back as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the second starts an
		// expansion.
		final Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.action.LOAD", null, this, Audio269477_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269477_playlist.json");
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}
	
	/**
	 * Fills the track-info fields for dialog 2. With real metadata the title becomes the item
	 * title, a blank line and the song title, for example "Radio X", an empty line, then "Some
	 * Song", and the stream section lists online status, current and unique listeners, peak,
	 * maximum and bitrate on separate lines. Otherwise only the item title is used and the stream
	 * section is empty.
	 */
	private void fillTrackInfo(final AudioItem audioItem, final AudioResult trackMetadata) {
		// AudioResult.empty() is compared by reference, so only that instance, or null, counts as
		// having no metadata.
		if (trackMetadata != null && trackMetadata != AudioResult.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			if (trackMetadata.getSongTitle().length() > 0) {
				this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
			}
			else {
				this.trackInfoTitle = audioItem.title;
			}
			this.trackInfoShoutcast = new StringBuilder()
					.append(trackMetadata.status != 0
					? this.getString(R.string.metadata_status_online)
					: this.getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(this.getString(R.string.metadata_current_listeners,
					Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_peak_listeners,
					Integer.valueOf(trackMetadata.peakListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_max_listeners,
					Integer.valueOf(trackMetadata.maxListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_bitrate,
					Integer.valueOf(trackMetadata.bitrate))).toString();
		}
		else {
			this.trackInfoTitle = audioItem.title;
			this.trackInfoShoutcast = "";
		}
		// Artist, album and year are always emptied, so onPrepareDialog hides those three sections
		// after a fresh fetch.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}
	
	/**
	 * The dialog work is posted to the handler so it runs on the main thread whichever thread the
	 * task's callback uses. Task and pending item are cleared at once so a later cancel or
	 * instance-state save does not act on the finished fetch. The posted step drops the progress
	 * dialog, fills the fields, resets the scroll to the top and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem audioItem, final AudioResult trackMetadata) {
		this.infoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio269477.this.removeDialog(3);
					Audio269477.this.fillTrackInfo(audioItem, trackMetadata);
					Audio269477.this.trackInfoScrollY = 0;
					Audio269477.this.showingTrackInfo = true;
					Audio269477.this.showDialog(2);
					Audio269477.this.differsFromLastHtml(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * Tints the shuffle button from the given mode; SHUFFLE uses the primary colour and keeps the
	 * current image, while SEQUENTIAL and any other value restore the shuffle image in the
	 * secondary colour.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * Applies the mode to both the activity's playlist and the service's, shuffling when the mode
	 * is SHUFFLE, then updates the button, saves the mode and shows the message. The service's
	 * playlist is shuffled only when it is not the same as the activity's, which was shuffled just
	 * above. A null or empty message, as the options menu passes, shows no toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist playlist;
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		}
		else {
			playlist = null;
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.isSameAs(this.playlist))) {
				playlist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		// Stored under PLAYLIST_MODE in the shared AudioActivity preferences, which
		// loadShuffleMode reads back; commit writes synchronously before returning.
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * Picks image and tint per repeat mode: OFF shows the repeat image in the secondary colour,
	 * ONE_TRACK the repeat-one image in the primary colour, ALL_TRACKS the repeat image in the
	 * primary colour, and any other value the OFF look.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * Applies the mode to the service and to the activity's playlist, then updates the indicator,
	 * saves the mode under REPEAT_MODE for loadRepeatMode and toasts a non-empty message.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * One listener serves both buttons, so callers tell yes from no by the which argument; the
	 * cancel listener covers back presses and taps outside.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	
	/**
	 * Shows one of play and pause. Pause shows only when playing is true and the service is
	 * playing this activity's playlist, so a service busy with another playlist leaves play
	 * visible here.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean showPause = playing && this.isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the cache service gives for it.
	 */
	private boolean hasCachedFile(final String uri) {
		return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
	}
	
	/**
	 * A null uri counts as no difference.
	 */
	private boolean differsFromLastHtml(final String uri) {
		return uri != null && !uri.equals(this.lastTrackInfoHtml);
	}
	
	/**
	 * Asks the user, then opens the system screen for granting write-settings access to the
	 * package named in the uri, with request code 50. onActivityResult picks the stored request
	 * back up; declining or cancelling clears it.
	 */
	private void ensureWriteSettingsPermission(final int pendingType, final int pendingIndex) {
		this.pendingType = pendingType;
		this.pendingIndex = pendingIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						Audio269477.this.pendingType = -1;
						Audio269477.this.pendingIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
						Audio269477.this.startActivityForResult(intent, 50);
						break;
					}
					default: {
						Audio269477.this.pendingType = -1;
						Audio269477.this.pendingIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio269477.this.pendingType = -1;
				Audio269477.this.pendingIndex = -1;
			}
		});
	}
	
	// Hands the loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(final Playlist playlist) {
		// Acts only with a known service and a non-null playlist. When the service has no playlist
		// it simply receives this one.
		if (this.audioService != null && playlist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Callers pass this.playlist, so this tests whether the service already holds this
				// very instance; if it does, the index is already right and only the playback
				// state is copied.
				if (!servicePlaylist.isSameInstance(this.playlist)) {
					// A service holding a different playlist is left alone: the method returns
					// before handing this one over.
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// The service's own index is trusted only when it points at the service's
					// current item. Otherwise the current item is looked up in the new playlist,
					// first as an object and then by uri; a current item at row 3 of the old list
					// and row 5 of the reloaded one yields 5. An index of -1 or outside the new
					// playlist leaves its current index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.startIndex = 0;
		}
	}
	
	/**
	 * Null or empty text shows nothing; the toast is created once with empty text and retexted for
	 * each message.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}
	
	/**
	 * Sets the control tints. A colour of -1 takes the primary text colour of the toolbar_theme
	 * attribute's theme, and leaves primaryColor as it was when that attribute is absent. The
	 * secondary colour is derived from the primary through the same theme, or equals it without
	 * one. onCreate calls this with -1 and onToolbarSwatchReady with the swatch's button colour.
	 */
	private void applyToolbarTheme(final int color) {
		if (color == -1) {
			final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else {
			this.primaryColor = color;
		}
		this.secondaryColor = this.primaryColor;
		final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
		}
		final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleLabel = (TextView) this.findViewById(R.id.track_title);
		if (titleLabel != null) {
			titleLabel.setTextColor(this.primaryColor);
		}
		final TextView currentTimeLabel = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeLabel != null) {
			currentTimeLabel.setTextColor(this.primaryColor);
		}
		final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// These start in the secondary colour; updateShuffleIndicator and updateRepeatIndicator
		// retint them to match the saved modes.
		final ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeLabel = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeLabel != null) {
			totalTimeLabel.setTextColor(this.primaryColor);
		}
	}
	
	/**
	 * index is a playlist index and ringtoneType a ringtone type (1, 2 or 4). Setting needs mounted external
	 * storage, a non-live item, and a phone radio when the type is ringtone. Any other ringtoneType makes
	 * getTypeLabel throw when it builds an error message.
	 */
	private void setAudioAs(final int index, final int ringtoneType) {
		// The checks run in order: mounted external storage, a playlist, a valid row, a non-live
		// item, and for ringtones a phone radio; the first that fails shows a long toast.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem itemAt;
				if (this.playlist.isValidIndex(index)) {
					itemAt = this.playlist.getItem(index);
				}
				else {
					itemAt = null;
				}
				if (itemAt != null) {
					if (itemAt.type.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] {
							this.getTypeLabel(ringtoneType)
						}), Toast.LENGTH_LONG).show();
					}
					else if (!this.hasPhoneService() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The write itself happens in SetRingtoneService, which gets the item, the
						// playlist's folder and the type; SetRingtoneReceiver is registered for
						// its result broadcasts.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", itemAt);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] {
				this.getTypeLabel(ringtoneType)
			}), Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTotalTimeText(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}
	
	/**
	 * Makes the row current in the activity's playlist, then, only when the adapter has an item
	 * there and the service is known, hands the playlist over and starts the service with the play
	 * action and the row index. titleView is dropped so refreshSeekBar reloads the title from the
	 * service.
	 */
	private void playTrack(final int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistRecycler.getAdapter();
		if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", index);
			this.startService(intent);
			this.titleView = null;
			// Without a binding the same intent is used to bind, and onServiceConnected then
			// refreshes the bar; otherwise it is refreshed now. Flag 1 is
			// Context.BIND_AUTO_CREATE.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.playerConnection, 1);
			}
			else {
				this.refreshSeekBar();
			}
		}
	}
	
	private void setCurrentTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}
	
	/**
	 * Builds "audio_event".
	 */
	private static String getEventName() {
		final StringBuilder sb = new StringBuilder();
		return sb.append("Audio".toLowerCase()).append("_event").toString();
	}
	
	/**
	 * Maps ringtone types 1, 2 and 4 to the labels for ringtone, notification sound and alarm
	 * sound; any other value throws IllegalArgumentException.
	 */
	private String getTypeLabel(final int ringtoneType) {
		String label;
		switch (ringtoneType) {
			case 1: {
				label = this.getString(R.string.ringtone);
				break;
			}
			case 2: {
				label = this.getString(R.string.notification_sound);
				break;
			}
			case 4: {
				label = this.getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return label;
	}
	
	/**
	 * Also records the text in statusText, which survives recreation through instance state and is
	 * put back into the view by onCreate.
	 */
	private void setTrackTitle(final String title) {
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}
	
	/**
	 * Starts a fresh expansion: hands the manager a playlist built from an expander given only the
	 * id, the saved modes and this class name, then sends the EXPAND request with the four track
	 * resource arrays and asks it to save the result under the file loadPlaylist reads. The
	 * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio269477_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio269477/playlist_752433_544913_269477";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = this.loadShuffleMode();
		playlistExpander.repeatMode = this.loadRepeatMode();
		playlistExpander.className = this.getClass().getName();
		Audio269477_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269477_track_files);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269477_track_titles);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269477_track_descriptions);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269477_track_types);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269477_playlist.json");
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshProgress();
	}
	
	/**
	 * Creates the adapter on first use and afterwards only swaps in the current playlist, then
	 * scrolls to the row savePlaybackState stored, or row 0 when none was stored.
	 */
	private void refreshPlaylistView() {
		if (this.playlistRecycler != null) {
			if (this.playlistRecycler.getAdapter() == null) {
				this.playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio269477));
			}
			else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistRecycler.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(this.playlist);
				}
			}
			final SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				final int listIndex = preferences.getInt("listIndex", 0);
				if (this.playlistLayoutManager != null) {
					this.playlistLayoutManager.scrollToPosition(listIndex);
				}
			}
			if (this.needsPlaylistReload && this.playlist != null && this.audioService != null) {
				final boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
					this.playTrack(0);
				}
				this.needsPlaylistReload = false;
			}
		}
	}
	
	/**
	 * The saved name wins, with OFF as the default when nothing is stored; valueOf throws
	 * IllegalArgumentException for a stored name that no RepeatMode has. The playlist, the service
	 * and OFF are consulted only when preferences come back null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same order as loadRepeatMode: the saved PLAYLIST_MODE first with SEQUENTIAL as default, and
	 * the playlist, the service or SEQUENTIAL only without preferences.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
		if (sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Saves, in this activity's own preferences, the first fully visible row, storing 0 when none
	 * is fully visible (-1), plus the playlist's playback state name and current index. Nothing is
	 * saved before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (this.playlistLayoutManager != null) {
			int firstCompletelyVisibleItemPosition = this.playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == -1) {
				firstCompletelyVisibleItemPosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playbackState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	
	/**
	 * True only when the service holds a playlist that isSameAs the activity's; most control and
	 * broadcast handling depends on it.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}
	
	/**
	 * Before Android 6.0 (API 23) write-settings access needs no runtime grant, so it counts as
	 * held.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Forces the label visible because the timer may stop during an invisible phase. Nothing
	 * happens until the label has been looked up.
	 */
	private void stopBlinking() {
		if (this.blinkController != null && this.currentTimeView != null) {
			this.blinkController.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A missing TelephonyManager counts as having a phone; otherwise phone type 0,
	 * PHONE_TYPE_NONE, means no radio.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}
	
	/**
	 * Expands the refresh action view when the menu item exists; otherwise refreshAnimating
	 * records the request and onCreateOptionsMenu replays it.
	 */
	private void showRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshAnimating = false;
		}
		else {
			this.refreshAnimating = true;
		}
	}
	
	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshAnimating = false;
	}
	
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}
	
	/**
	 * Looks the bar up again each time, since onStop nulls it. The bar is enabled only while the
	 * service plays this activity's playlist; then max becomes the duration, position and total
	 * time are shown (0:00 for -1), the title is loaded if titleView was reset, the progress loop
	 * starts if playing and a fresh change listener is installed.
	 */
	private void refreshSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.titleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					final int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						this.setTotalTimeText("0:00");
					}
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only user drags seek. Progress set from code has fromUser false and is ignored.
						if (fromUser && Audio269477.this.audioService != null) {
							if (Audio269477.this.isPlayingPlaylist()) {
								Audio269477.this.audioService.seekTo(progress);
							}
							Audio269477.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}
					
					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else {
				this.seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * The manager receives the playlist through its static holder, then the SAVE intent names the
	 * file; onStop and the PLAYLIST_LOADED handler call this.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.action.SAVE", null, this, Audio269477_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269477_playlist.json");
		Audio269477_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}
	
	private void startBlinking() {
		if (this.blinkController != null) {
			this.blinkController.start();
		}
	}
	
	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.loadShuffleMode());
		this.updateRepeatIndicator(this.loadRepeatMode());
	}
	
	/**
	 * Negative positions are ignored; any other row is played through playTrack.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position >= 0) {
			this.playTrack(position);
			getEventName();
			this.getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Adds the actions for one row; each entry's group id names the action and its item id carries
	 * the row position, which onContextItemSelected reads back. An invalid row gets no entries,
	 * and a valid row with a null item gets a generic header and no track-info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem itemAt = this.playlist.getItem(position);
			if (itemAt != null) {
				menu.setHeaderTitle(itemAt.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, matching the refusal in setAudioAs.
			if (this.ringtoneAllowed && this.hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio269477_activity_title);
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
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return Audio269477.themeChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Only the write-settings screen's result is handled here; after a grant, setAsWithPermission
	 * may still ask for storage permission before the ringtone is set.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// 50 is the request code of the write-settings screen
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingType != -1 && this.pendingIndex != -1) {
					this.setAsWithPermission(this.pendingType, this.pendingIndex);
				}
			}
			else {
				this.pendingType = -1;
				this.pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Routes control buttons by view id; a null view does nothing.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				// Play needs a known service: the activity's playlist is handed over and the
				// service started at the playlist's current row, or row 0 without a playlist.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service;
				// otherwise only the activity's selection moves and the rows are redrawn, without
				// starting playback.
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode rather than the
				// playlist's field.
				if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles the saved repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
				// toasting the new state.
				final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
				switch (repeatMode) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Dispatches on the menu item's group, using its item id as the playlist row. Any group
	 * handled here returns true even when nothing could be done, and unknown groups or a -1 item
	 * id go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		boolean handled;
		if (itemId != -1) {
			// group ids: 1-3 ringtone/notification/alarm, 4 share, 6 track info, 11-19 cache and playback actions
			switch (menuItem.getGroupId()) {
				// Ringtone actions first need write-settings access: with it, setAsWithPermission
				// proceeds; without it, ensureWriteSettingsPermission asks first and
				// onActivityResult continues.
				case 1: {
					if (this.ringtoneAllowed) {
						if (this.canWriteSettings()) {
							this.setAsWithPermission(1, itemId);
							break;
						}
						this.ensureWriteSettingsPermission(1, itemId);
					}
					break;
				}
				case 2: {
					if (this.notificationAllowed) {
						if (this.canWriteSettings()) {
							this.setAsWithPermission(2, itemId);
							break;
						}
						this.ensureWriteSettingsPermission(2, itemId);
					}
					break;
				}
				case 3: {
					if (this.alarmAllowed) {
						if (this.canWriteSettings()) {
							this.setAsWithPermission(3, itemId);
							break;
						}
						this.ensureWriteSettingsPermission(3, itemId);
					}
					break;
				}
				// Shares plain text built by buildNowPlayingText, falling back to listening_to
				// with the app name when that text is empty.
				case 4: {
					if (this.shareAllowed) {
						Intent intent;
						if (this.playlist != null) {
							final AudioItem itemAt = this.playlist.getItem(itemId);
							if (itemAt != null) {
								final String text = this.buildNowPlayingText(itemAt);
								final String shareText = text.length() == 0
										? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelRes)) : text;
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							this.startActivity(intent);
						}
					}
					break;
				}
				// Only records the item and shows progress dialog 3; onPrepareDialog starts the
				// fetch for pendingTrackItem.
				case 6: {
					if (this.playlist != null) {
						final AudioItem itemAt = this.playlist.getItem(itemId);
						if (itemAt != null) {
							itemAt.type.isLive();
							this.pendingTrackItem = itemAt;
							this.showDialog(3);
						}
					}
					break;
				}
				// Downloads a downloadable, non-live item, directly through the bound cache
				// service or by an intent when it is not bound. Group 11 passes autoplay true and
				// group 12 false.
				case 11: {
					if (this.playlist != null) {
						final AudioItem itemAt = this.playlist.getItem(itemId);
						if (itemAt != null && itemAt.isDownloadable() && !itemAt.type.isLive()) {
							if (this.cacheService != null) {
								this.cacheService.download(itemAt.uri, false, true);
							}
							else {
								final Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", itemAt.uri);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
								this.startService(intent);
							}
							getEventName();
							this.getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12: {
					if (this.playlist != null) {
						final AudioItem itemAt = this.playlist.getItem(itemId);
						if (itemAt != null && itemAt.isDownloadable() && !itemAt.type.isLive()) {
							if (this.cacheService != null) {
								this.cacheService.download(itemAt.uri, false, false);
								break;
							}
							final Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", itemAt.uri);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13: {
					if (this.playlist != null && this.cacheService != null) {
						final AudioItem itemAt = this.playlist.getItem(itemId);
						if (itemAt != null) {
							this.cacheService.cancelDownload(itemAt.uri);
						}
					}
					break;
				}
				case 14: {
					this.playTrack(itemId);
					getEventName();
					this.getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					this.playTrack(itemId);
					getEventName();
					this.getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				case 16: {
					if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					break;
				}
				case 17: {
					if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					break;
				}
				// Resets a row to its start: the current track is also seeked to 0 in the service,
				// and the cache's saved progress for the row is set to 0 when the cache service is
				// bound. Rows are redrawn only if one of these happened.
				case 18: {
					if (this.audioService != null && this.playlist != null) {
						boolean changed;
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
							}
							changed = true;
						}
						else if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
							changed = true;
						}
						else {
							changed = false;
						}
						if (changed) {
							final RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached file directly or, when the cache service is not bound,
				// through a DELETE intent.
				case 19: {
					if (this.playlist != null) {
						final AudioItem itemAt = this.playlist.getItem(itemId);
						if (itemAt != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteCachedFile(itemAt.uri);
								break;
							}
							final Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", itemAt.uri);
							this.startService(intent);
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}
	
	/**
	 * Builds the screen, restores saved state, then chooses the playlist source. When the manager
	 * is not already loading, an expandable playlist is loaded through it and a plain one is built
	 * here from the track arrays and shown at once; while it is loading, the coming broadcast
	 * delivers the playlist.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.setToolbarTitle(R.string.Audio269477_activity_title);
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID (-1) leaves the inflated root with the id from its own layout.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.playlistRecycler = (RecyclerView) this.findViewById(R.id.recycler);
		this.playlistRecycler.setHasFixedSize(true);
		this.playlistLayoutManager = new LinearLayoutManager(this);
		this.playlistRecycler.setLayoutManager(this.playlistLayoutManager);
		// Looked up only once; -1 is the not-yet-looked-up value.
		if (this.appLabelRes == -1) {
			this.appLabelRes = AppInfo.getLabelResource(this);
		}
		boolean trackInfoPending;
		if (bundle != null) {
			final boolean showing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastTrackInfoHtml = bundle.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// trackInfoPending is true when a track-info dialog was open or being fetched; in that case the
			// playlist is loaded with age 0.
			trackInfoPending = this.pendingTrackItem != null ? true : showing;
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
			this.needsRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		this.needsPlaylistReload = false;
		if (!Audio269477_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269477_track_types, R.array.Audio269477_track_files);
			if (this.playlistExpandable) {
				this.needsRefreshAction = true;
				// 86400000 ms is 24 hours: with no track-info dialog to restore, a saved playlist
				// up to a day old is reused.
				this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio269477/playlist_752433_544913_269477";
				final Playlist.PlaylistExpander withResources = playlistExpander.addTracks(this, R.array.Audio269477_track_files, R.array.Audio269477_track_titles, R.array.Audio269477_track_descriptions, R.array.Audio269477_track_types);
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = this.loadShuffleMode();
				withResources.repeatMode = this.loadRepeatMode();
				withResources.className = this.getClass().getName();
				this.playlist = withResources.build();
				this.refreshPlaylistView();
			}
		}
		else {
			// Without a bundle the flags are worked out again; with one they already came from the
			// saved state.
			if (bundle == null) {
				this.needsRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269477_track_types, R.array.Audio269477_track_files);
			}
			if (Audio269477_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}
		// Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
		// screen.
		this.setVolumeControlStream(3);
		AdHelper.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.lastRotation = defaultDisplay.getRotation();
		}
		// Tints from the theme until onToolbarSwatchReady supplies a colour.
		this.applyToolbarTheme(-1);
	}
	
	/**
	 * Builds the two managed dialogs: id 2 shows track info in the trackInfoView layout and id 3
	 * is the indeterminate progress shown while fetching. onPrepareDialog fills or starts them
	 * each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						// Clearing the flag keeps a recreated activity from reopening the dialog.
						Audio269477.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio269477.this.showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						// Cancelling aborts the fetch and removes the dialog so the next
						// showDialog(3) builds a fresh one.
						if (Audio269477.this.infoTask != null) {
							Audio269477.this.infoTask.cancel(true);
							Audio269477.this.infoTask = null;
							Audio269477.this.pendingTrackItem = null;
							Audio269477.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}
	
	/**
	 * The share item is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) when sharing is
	 * enabled. The refresh item is kept only when needsRefreshAction is set, and a spinner request
	 * made before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (this.needsRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimating) {
				this.showRefreshProgress();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	/**
	 * Stops the blink timer, cancels a running fetch and drops the service reference; unbinding is
	 * left to onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.blinkController != null) {
			this.blinkController.stop();
		}
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Saves the list position first so refreshPlaylistView can scroll back after the
			// expanded playlist arrives.
			case R.id.refresh: {
				this.savePlaybackState();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The three repeat choices need a playlist; without one handled is false and the
			// superclass gets the item.
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			// Share text prefers the service's now-playing text, skipped when it equals no_track,
			// plus the uri of a remote current item after a space: text "Song" and uri U give
			// listening_to with "Song", then a space and U. Without a service track it uses the
			// playlist's current item, and empty text falls back to listening_to with the app
			// name.
			case R.id.share: {
				String text = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, new Object[] {
							trackTitle
						});
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}
				final String shareText = text.length() == 0
						? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelRes)) : text;
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			// handled stays false, so the superclass is also offered these items after the mode is
			// set.
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			// Stop always counts as handled, even without a known service.
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}
	
	/**
	 * Saves list position and current row each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainedConfig = false;
	}
	
	/**
	 * For dialog 2 each section (title, artist, album, year, stream, description) is shown only
	 * when its text is non-empty, and a missing title shows track_has_no_title. For dialog 3 this
	 * is where the fetch begins.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Needs showingTrackInfo and an inflated view; otherwise the dialog keeps whatever it
			// showed before.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					}
					else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the description text has been laid
						// out; trackInfoScrollY is 0 for a new dialog and the saved offset after
						// recreation.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio269477.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Starts the fetch for the pending item. A live item gets a MetadataFetchTask on its
			// uri unless the uri equals lastTrackInfoHtml, in which case empty metadata is shown
			// at once. Other items are read from the bundled asset or from a file, and their
			// listener passes AudioResult.empty(), so their dialog shows the item's own title and
			// description.
			final AudioItem pendingTrackItem = this.pendingTrackItem;
			if (pendingTrackItem != null) {
				if (pendingTrackItem.type.isLive()) {
					if (this.differsFromLastHtml(pendingTrackItem.uri)) {
						this.pendingTrackItem = pendingTrackItem;
						final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
							@Override
							public final void onError(final String html, final int code) {
							}
							
							@Override
							public final void onResult(final AudioResult trackMetadata) {
								Audio269477.this.showTrackInfo(pendingTrackItem, trackMetadata);
							}
						});
						this.infoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[] {
							pendingTrackItem.uri
						});
					}
					else {
						this.showTrackInfo(pendingTrackItem, AudioResult.empty());
					}
				}
				else {
					this.pendingTrackItem = pendingTrackItem;
					final TrackInfoListener audioInfoListener = new TrackInfoListener() {
						@Override
						public final void onTrackInfo(final AudioResult audioInfo) {
							Audio269477.this.showTrackInfo(pendingTrackItem, AudioResult.empty());
						}
					};
					if (pendingTrackItem.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(audioInfoListener);
						this.infoTask = assetInfoTask;
						try {
							final String uri = pendingTrackItem.uri;
							final String folder = this.playlist != null ? this.playlist.folder : null;
							// Joins folder and uri: folder "audio" and uri "a.mp3" give
							// "audio/a.mp3"; a null or empty folder leaves the uri alone.
							final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetInfoTask.execute(new AssetFileDescriptor[] {
								this.getAssets().openFd(assetPath)
							});
						}
						catch (IOException ex) {
							ex.printStackTrace();
							this.infoTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio269477.this.removeDialog(3);
									}
								});
							}
						}
					}
					else {
						final FileInfoTask fileInfoTask = new FileInfoTask(audioInfoListener);
						this.infoTask = fileInfoTask;
						fileInfoTask.execute(new String[] {
							pendingTrackItem.uri
						});
					}
				}
			}
			else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio269477.this.removeDialog(3);
					}
				});
			}
		}
	}
	
	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			final SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleSubMenu != null) {
				final MenuItem shuffleChoice = shuffleSubMenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (shuffleChoice != null) {
					shuffleChoice.setChecked(true);
				}
			}
		}
		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			final SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
			if (repeatSubMenu != null) {
				final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
				int id;
				switch (repeatMode) {
					case OFF: {
						id = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
					default: {
						id = R.id.repeat_mode_off;
						break;
					}
				}
				final MenuItem repeatChoice = repeatSubMenu.findItem(id);
				if (repeatChoice != null) {
					repeatChoice.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * requestCode is the pending type set in setAsWithPermission, so 1, 2 and 3 finish the
	 * ringtone, notification and alarm actions, with 3 mapped to ringtone type 4. A denial or
	 * empty result does nothing, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAudioAs(this.pendingIndex, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAudioAs(this.pendingIndex, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAudioAs(this.pendingIndex, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingType = -1;
		this.pendingIndex = -1;
	}
	
	/**
	 * Only expandable playlists are refreshed: an EXPANDED manager status triggers a new expansion
	 * and a SAVED one reloads the saved playlist if it is at most 24 hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus status = Audio269477_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the values onCreate reads back under the same keys; the dialog's scroll offset is read
	 * from its view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		bundle.putString("LastBad7Html", this.lastTrackInfoHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		bundle.putBoolean("NeedRefreshAction", this.needsRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}
	
	/**
	 * Binds the player service with the START action unless already bound or a bind is pending,
	 * and the cache service when not connected, both with BIND_AUTO_CREATE (1). Each receiver is
	 * created and registered only when its field is null, and onStop unregisters and nulls it, so
	 * registrations stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			final Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, 1);
		}
		if (!this.cacheConnected) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}
		// audioService survives onStop, so on a restart the bar may be refreshed from the old
		// reference before the new binding connects.
		this.refreshSeekBar();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services, unregisters the receivers and drops cached views. The flags are reset
	 * so onStart binds and registers again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio269477_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}
		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}
		if (this.serviceBound) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheConnected) {
			this.unbindService(this.cacheConnection);
			this.cacheConnected = false;
		}
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}
	
	/**
	 * A toolbar colour of -1 is ignored; the button colour goes to applyToolbarTheme, where -1
	 * means theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int buttonColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarTheme(buttonColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Installs playlists that the manager loaded or expanded and stops the refresh spinner when an
	 * expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			boolean updateService = true;
			final String action = intent.getAction();
			if ("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is decided before the playlist is replaced: the service gets the
				// loaded playlist only when known and holding either no playlist or one that
				// isSameAs the old one. It stays true only with a non-null audioService, so the
				// later setPlaylist call has a service to use.
				if (Audio269477.this.audioService == null
						|| Audio269477.this.audioService.getPlaylist() != null && !Audio269477.this.audioService.getPlaylist().isSameAs(Audio269477.this.playlist)) {
					updateService = false;
				}
				// The saved modes override whatever modes the loaded playlist carried.
				final Playlist.RepeatMode repeatMode = Audio269477.this.loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio269477.this.loadShuffleMode();
				final Playlist playlist = Audio269477_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio269477.this.playlist = playlist;
					Audio269477.this.playlist.repeatMode = repeatMode;
					Audio269477.this.playlist.shuffleMode = shuffleMode;
					Audio269477.this.syncServicePlaylist(Audio269477.this.playlist);
					Audio269477.this.refreshPlaylistView();
					Audio269477.this.updateModeIndicators();
					// The loaded playlist is written back straight away through the manager.
					Audio269477.this.savePlaylist();
					if (updateService) {
						Audio269477.this.audioService.setPlaylist(Audio269477.this.playlist);
						Audio269477.this.audioService.startIndex = 0;
					}
					Audio269477.this.refreshSeekBar();
					// Restarts the paused-state blink for the reloaded playlist when the service
					// is paused on it.
					if (Audio269477.this.audioService != null && Audio269477.this.isPlayingPlaylist()
							&& Audio269477.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						Audio269477.this.startBlinking();
					}
				}
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved playlist, the track arrays are expanded afresh.
				Audio269477.this.expandPlaylist();
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for a loaded playlist but without saving, since expandPlaylist
				// asked the manager to save after expanding; the spinner stops even if no playlist
				// came back.
				if (Audio269477.this.audioService == null
						|| Audio269477.this.audioService.getPlaylist() != null && !Audio269477.this.audioService.getPlaylist().isSameAs(Audio269477.this.playlist)) {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = Audio269477.this.loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio269477.this.loadShuffleMode();
				final Playlist playlist = Audio269477_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio269477.this.playlist = playlist;
					Audio269477.this.playlist.repeatMode = repeatMode;
					Audio269477.this.playlist.shuffleMode = shuffleMode;
					Audio269477.this.syncServicePlaylist(Audio269477.this.playlist);
					Audio269477.this.refreshPlaylistView();
					Audio269477.this.updateModeIndicators();
					if (updateService) {
						Audio269477.this.audioService.setPlaylist(Audio269477.this.playlist);
						Audio269477.this.audioService.startIndex = 0;
					}
				}
				Audio269477.this.hideRefreshProgress();
			}
			else if (!"com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.velvavo.lgusndapplroffln.Audio269477.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status stops the spinner; valueOf throws for a status
				// name PlaylistStatus lacks.
				final String statusName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							Audio269477.this.hideRefreshProgress();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	/**
	 * Updates the controls from the player service's broadcasts, ignoring every one of them unless
	 * the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (Audio269477.this.isPlayingPlaylist()) {
				if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
					intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					// Preparing shows the new title, the pause button and a zeroed bar; Stopped
					// resets the bar, shows play and blanks the title unless it is no_track;
					// Playing refreshes the bar, which restarts the progress loop; Paused shows
					// play and starts the blink. Rows are then redrawn so their state matches.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Preparing: {
							if (Audio269477.this.audioService != null) {
								Audio269477.this.setTrackTitle(Audio269477.this.audioService.getNowPlayingText());
							}
							Audio269477.this.updatePlayPauseButtons(true);
							Audio269477.this.stopBlinking();
							if (Audio269477.this.seekBar != null) {
								Audio269477.this.seekBar.setProgress(0);
							}
							Audio269477.this.setCurrentTimeText("0:00");
							break;
						}
						case Stopped: {
							Audio269477.this.resetProgress();
							Audio269477.this.updatePlayPauseButtons(false);
							Audio269477.this.stopBlinking();
							if (Audio269477.this.statusText != null && !Audio269477.this.statusText.equals(Audio269477.this.getString(R.string.no_track))) {
								Audio269477.this.setTrackTitle("");
							}
							break;
						}
						case Playing: {
							Audio269477.this.refreshSeekBar();
							Audio269477.this.updatePlayPauseButtons(true);
							Audio269477.this.stopBlinking();
							break;
						}
						case Paused: {
							Audio269477.this.updatePlayPauseButtons(false);
							Audio269477.this.startBlinking();
							break;
						}
						default: {
							break;
						}
					}
					final RecyclerView.Adapter adapter = Audio269477.this.playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio269477.this.seekBar != null) {
						final int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
						Audio269477.this.seekBar.setProgress(position);
						Audio269477.this.setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty or missing text shows no_track; while the service is stopped and the
					// title is not no_track, incoming text is replaced by an empty title.
					String nowPlayingText = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (Audio269477.this.audioService != null && Audio269477.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& Audio269477.this.statusText != null
								&& !Audio269477.this.statusText.equals(Audio269477.this.getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					else {
						nowPlayingText = Audio269477.this.getString(R.string.no_track);
					}
					Audio269477.this.setTrackTitle(nowPlayingText);
				}
				else if (!"com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)
						&& "com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
					// The error text replaces the title.
					final String errorMessage = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio269477.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	
	/**
	 * Reconciles the cache service's records with the activity's playlist in doInBackground,
	 * returning whether any record changed so onPostExecute redraws the rows. The activity field
	 * must be set before execute, and each loop checks isCancelled so onStop's cancel ends it
	 * early.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio269477 activity;
		
		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changed;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				// The cache-enabled and auto-download settings, read once per run.
				final boolean storageAvailable = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					final boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, playingThis is false, so every
					// PLAYING or STREAMING record below becomes STOPPED and no row gets a playing
					// status.
					final AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem itemAt = this.activity.playlist.getItem(i);
						if (itemAt != null) {
							final String uri = itemAt.uri;
							final boolean isCurrent = itemAt.matches(currentItem);
							if (this.activity.cacheService.hasItem(uri)) {
								final CacheItem item = this.activity.cacheService.getItem(uri);
								// A record marked downloaded is unmarked when caching is off or
								// its file is missing.
								if (item.downloaded && !(storageAvailable && this.activity.hasCachedFile(uri))) {
									this.activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								final CacheItem.CacheState state = item.state;
								// With auto download on, a QUEUED downloadable non-live item is
								// handed to download; otherwise a record still marked PLAYING or
								// STREAMING for a row that is not the service's current track
								// becomes STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (itemAt.isDownloadable() && !itemAt.type.isLive()) {
										this.activity.cacheService.download(itemAt.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
									this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row takes STREAMING or PLAYING while the service plays
							// and PAUSED while it is paused.
							if (playingThis && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a player service only the downloaded flags are checked.
					final int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem itemAt = this.activity.playlist.getItem(i);
						if (itemAt != null) {
							final String uri = itemAt.uri;
							if (this.activity.cacheService.hasItem(uri) && this.activity.cacheService.getItem(uri).downloaded && !(storageAvailable && this.activity.hasCachedFile(uri))) {
								this.activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				changed = false;
			}
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			// A cancelled task leaves the list untouched.
			if (!this.isCancelled() && changed && this.activity.playlistRecycler != null) {
				final RecyclerView.Adapter adapter = this.activity.playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
