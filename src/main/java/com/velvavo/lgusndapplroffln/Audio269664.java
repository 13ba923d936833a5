/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, stop, skip, seek, shuffle and repeat requests to a bound AudioService,
 * mostly as started-service intents. Broadcast receivers registered in onStart and unregistered in
 * onStop carry results back: playback state and position from the audio service, and load or
 * expand results from Audio269664_PlaylistManager. Playlists move between this screen and the
 * manager through the manager's static current-playlist slot, not through intent extras. A second
 * bound service, AudioCacheService, keeps download records, and PlaylistCacheTask brings those
 * records in line with the playlist once that service connects. Context-menu actions set a track
 * as a system sound after the write-settings and storage permission steps, share text, manage
 * downloads, or open a track info dialog filled by background tasks.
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

public class Audio269664 extends AndromoActivity implements android.view.View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Mirrors the audio service's broadcasts onto the transport controls, the title and the list.
	 * It registers in onStart and unregisters in onStop, so it only runs while the screen is
	 * started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// The check comes before the action is read. isPlayingThisPlaylist is false while
			// audioService is null or playing another list, so those broadcasts are dropped
			// whatever their action.
			if (isPlayingThisPlaylist()) {
				if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
					intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws IllegalArgumentException if the STATE extra names no
					// PlaybackState constant, and NullPointerException if the extra is missing.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Playing:
							updateSeekBar();
							updatePlayPauseVisibility(true);
							// The blinker may have left the time label invisible mid-blink, so
							// after stopping it the label is forced visible again.
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						
						case Paused:
							updatePlayPauseVisibility(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						
						// A new track is starting. The title is read back from the service, and
						// the bar and time label return to 0 before the first POSITION_CHANGED
						// arrives.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							
							updatePlayPauseVisibility(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						
						case Stopped:
							// onStop sets seekBar to null and only updateSeekBar finds it again,
							// so it is looked up here before being reset.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseVisibility(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Blanks the title when playback stops, unless it already shows the
							// no-track string.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
					}
					// Redraws the whole list after any state broadcast, whichever case above ran.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				
				else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position is in the same units as the bar's max, which updateSeekBar
						// takes from getDuration. It is used as the progress directly and
						// formatted by TimeFormatter for the label. A missing extra gives 0.
						int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				
				else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackTitle = intent
							.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
					// A missing or empty text falls back to the no-track string. A real text is
					// still blanked while the service is Stopped and the title shows something
					// other than no-track, which matches what the Stopped case leaves on screen.
					if (trackTitle == null || trackTitle.length() == 0) {
						trackTitle = getString(R.string.no_track);
					} else {
						if (audioService != null
								&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
					setTrackTitle(trackTitle);
				}
				
				else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
				}
				
				else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
					// A broadcast without a message leaves the current title unchanged.
					String error = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}
	
	/**
	 * Handles results from Audio269664_PlaylistManager. The new playlist is not in the intent. It
	 * is read from the manager's static getCurrentPlaylist, and the shuffle and repeat modes
	 * stored in preferences are copied onto it before it replaces the playlist field.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			boolean playing = false;
			if ("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playing is decided against the old playlist, before the field is replaced. The
				// service counts as following this screen when it has no playlist or one that
				// isSameAs the current one. Only then is the new list forced onto it with
				// startIndex 0.
				if (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist))) {
					playing = true;
				}
				
				// The modes come from preferences, not from the loaded file, so a stored playlist
				// cannot override the user's last choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio269664_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// At this point the playlist field already equals newPlaylist.
					// syncServicePlaylist copies the service's current index and playback state
					// onto it and hands it to the service, unless the service holds an unrelated
					// playlist.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// Only the loaded path saves here. expandPlaylist asks the manager to save
					// after expanding through the SAVE_AFTER_EXPANDING extra.
					savePlaylist();
					
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateSeekBar();
					// When the service is paused on this list, the time label starts blinking so
					// the screen matches the paused state without waiting for another
					// STATE_CHANGED.
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			
			else if ("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist was usable, so the track resources are expanded instead. That
				// result comes back to this receiver as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			
			else if ("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over rule as the loaded branch. The expanded list is not saved from
				// here, and the refresh indicator is collapsed even if no playlist came back.
				if (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist))) {
					playing = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio269664_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				hideRefreshAction();
			}
			
			else if ("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			}
			
			else if ("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is decoded with PlaylistStatus.valueOf, which throws if the
				// name is unknown. Only ERROR_EXPANDING has an effect here: it ends the refresh
				// indicator.
				String name = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
				
				if (name != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(name);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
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
				
			} else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
	
	/**
	 * Runs off the main thread to bring the cache records of the playlist's tracks in line with
	 * reality. It clears the downloaded flag where needed, starts queued auto-downloads, and keeps
	 * PLAYING, STREAMING and PAUSED states on the one track the audio service is actually on. The
	 * Boolean result tells onPostExecute whether any record changed, so the list is redrawn only
	 * then.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		
		/**
		 * Must be set before execute, as cacheConnection does. doInBackground reaches the playlist
		 * and both services through it.
		 */
		Audio269664 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both settings are read once per run, so a change while the loop is running
				// applies only to the next task.
				boolean deleteUnused = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, the current item is AudioItem.empty(), so
					// matches() finds no current track in this list.
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					// The loop checks isCancelled on each pass, so cancel from onStop ends it
					// between tracks.
					for (int trackIndex = 0; trackIndex < count && ! isCancelled(); ++trackIndex) {
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentTrack = audioItem.matches(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									// Example: with caching enabled and the file at getPath(url)
									// present, deleteFile is true and the record is left alone.
									// With caching disabled, or the file missing, the downloaded
									// flag is cleared and result becomes true.
									boolean deleteFile = deleteUnused
											&& (activity.cacheService != null
											&& url != null
											&& url.length() > 0
											&& new File(activity.cacheService.getPath(url)).exists());
									if (! deleteFile) {
										activity.cacheService.setDownloaded(url, false);
										result = true;
									}
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued items start downloading only with auto-download on, and
								// only if they are downloadable and not live. The two false flags
								// match the preload menu action.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable()
											&& ! audioItem.type.isLive()) {
										activity.cacheService.download(audioItem.uri, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING) {
									// A record still marked PLAYING or STREAMING goes to STOPPED
									// unless it is the current track of the playlist the service
									// is playing.
									if (! isPlaying || ! isCurrentTrack) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							
							// The current track then gets STREAMING, PLAYING or PAUSED from the
							// live service state. A stopped service leaves the record as the
							// checks above set it.
							if (isPlaying) {
								if (isCurrentTrack) {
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
					}
				} else {
					// Without a bound audio service only the downloaded-flag check runs, and
					// playback states in the cache are left as they are.
					int count = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < count && ! isCancelled(); ++trackIndex) {
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean deleteFile = deleteUnused
											&& (activity.cacheService != null
											&& url != null
											&& url.length() > 0
											&& new File(activity.cacheService.getPath(url)).exists());
									if (! deleteFile) {
										activity.cacheService.setDownloaded(url, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}
			// The raw AsyncTask passes results as Object, so the flag is boxed here and unboxed in
			// onPostExecute.
			return new Boolean(result);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			boolean refresh = (Boolean) result;
			// onStop cancels the task. A cancelled run does not touch the list.
			if (! isCancelled()) {
				if (refresh && activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * The list this screen shows. Loading, expanding or building from resources replaces it, and
	 * playerConnection can replace it with the service's own instance. It may be null until one of
	 * these happens.
	 */
	private Playlist playlist;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * When true, refreshPlaylistView and playerConnection start track 0 and then clear it.
	 * onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * True when the track resources must be expanded by the playlist manager. It decides whether
	 * onStop saves the list and whether onRestart refreshes it, and it survives recreation through
	 * the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * -1 until onCreate resolves the app's label resource. The share actions use that label when
	 * no track text can be built.
	 */
	int appLabelRes = - 1;
	
	/**
	 * A sound request waiting on a permission step: pendingRequestCode is 1 (ringtone), 2
	 * (notification) or 3 (alarm), and pendingRingtoneType holds the track index despite its name.
	 * Both go back to -1 when the request finishes, is declined or is cancelled.
	 */
	private int pendingRequestCode = - 1;
	private int pendingRingtoneType = - 1;
	
	private View trackInfoView;
	/**
	 * The fields from here to trackInfoItem hold the track info dialog's state and text, so
	 * onSaveInstanceState can rebuild the dialog after recreation. trackInfoItem is the item whose
	 * info is being fetched, and is null when no fetch is pending.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	
	/**
	 * Obtained from the binder in playerConnection. onStop unbinds but keeps this reference; only
	 * onDestroy sets it to null.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is set once the connection arrives. bindPending marks a bindService call
	 * already made, so onStart does not bind a second time before that.
	 */
	private boolean serviceBound;
	private boolean bindPending;
	private int toolbarColor;
	/**
	 * Tints for the controls. applyColors replaces both starting values from the theme or the
	 * toolbar swatch, and the shuffle and repeat indicators switch between them by mode.
	 */
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private CacheSession trackInfoRequest;
	private boolean retainingConfig;
	/**
	 * The text last passed to setTrackTitle. It is compared with the no-track string by the
	 * receiver and kept in the saved instance state.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-progress request made before the options menu exists. onCreateOptionsMenu
	 * replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is set only when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * A single Toast is reused, so each shuffle or repeat message replaces the text of the
	 * previous one.
	 */
	private Toast toast = null;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * These switches gate both the adding of the matching context-menu items and their handling.
	 * shareActionEnabled controls the share item in the options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Phase of the blinker: each tick shows the time label when true and hides it when false, then
	 * flips the flag.
	 */
	private boolean blinkVisible = false;
	private PlaylistCacheTask cacheTask;
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	private static boolean firstRun = true;
	/**
	 * Created with the activity on the main thread. Background results are posted through it so
	 * dialogs are changed on that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = - 1;
	TrackInfoTask trackInfoTask;
	/**
	 * The html string passed with the last HTTP or bad-HTML metadata error. isNewHtml compares a
	 * live item's URI with it before fetching again, and it is kept in the saved instance state.
	 */
	volatile String lastBadHtml;
	
	// Toggles the current time label on and off while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});
	
	/**
	 * Builds the share sentence for one item. Example: title "Song", artist "A", no album, year
	 * "1999" and a remote item give "Song (A, 1999)" followed by a space and the URI, passed into
	 * the listening_to string. With no title the bare URI is used without the extras, and a null
	 * item or empty URI formats an empty text.
	 */
	private String buildTrackText(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.title;
			if (text == null || text.length() <= 0) {
				text = item.uri;
				if (text == null || text.length() <= 0) {
					text = "";
				} else {
					text = item.uri;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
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
				// Remote items get their URI appended after the details; local items do not.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Runtime write-settings grants exist only from API 23 (M). Below that the check passes, and
	 * from M on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/**
	 * Expanding the refresh item's action view shows its progress. If the menu has not been built
	 * yet, the request is kept in startProgressWhenReady and onCreateOptionsMenu replays it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also clears the remembered request, so a menu built later does not start the indicator
	 * again.
	 */
	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Second permission step for setting a sound. The request is parked in the pending fields,
	 * then WRITE_EXTERNAL_STORAGE is checked. If it is granted, setAsSound runs at once. If not,
	 * the system prompt is requested with the same code, after a confirm dialog when a rationale
	 * is due, and onRequestPermissionsResult finishes the job with the parked track index.
	 */
	private void handleStoragePermission(final int requestCode, final int type) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;
		
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// Uses the parked pendingRequestCode, which equals requestCode
								// unless another request overwrote the field while this dialog was
								// open.
								ActivityCompat.requestPermissions(
										Audio269664.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = - 1;
								pendingRingtoneType = - 1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = - 1;
						pendingRingtoneType = - 1;
					}
				};
				showConfirmDialog(msg, listener, cancelListener);
				
			} else {
				
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
				
			}
		} else {
			// Codes 1, 2 and 3 pick ringtone, notification and alarm, the same numbering as the
			// context-menu groups and onRequestPermissionsResult. Any other code just clears the
			// parked request.
			switch (requestCode) {
				case 1:
					setAsSound(type, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case 2:
					setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case 3:
					setAsSound(type, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = - 1;
			pendingRingtoneType = - 1;
		}
	}
	
	/**
	 * Starts Audio269664_PlaylistManager's LOAD action on the stored JSON file, with maxAge as the
	 * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the result as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.action.LOAD");
		intent.setClass(this, Audio269664_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269664_playlist.json");
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports a device
	 * without a phone radio, and that hides and refuses the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Supplies the sound name for toast messages. Any type other than the three RingtoneManager
	 * constants throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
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
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not live, and a ringtone request has telephony. Each failure shows a long toast
	 * instead. On success SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type as extras, and its replies come back to SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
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
	 * Yes and No share one click listener, which tells them apart by its which argument. Back or a
	 * touch outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create()
				.show();
	}
	
	/**
	 * First step on API 23+ when the app may not write system settings. After the user agrees, the
	 * system's write-settings screen opens with request code 50, and onActivityResult continues to
	 * handleStoragePermission if the grant was given.
	 */
	private void requestWriteSettings(final int requestCode, final int type) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
						startActivityForResult(intent, 50);
						break;
					
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = - 1;
						pendingRingtoneType = - 1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = - 1;
				pendingRingtoneType = - 1;
			}
		};
		showConfirmDialog(msg, listener, cancelListener);
	}
	
	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * The SHUFFLE case changes only the tint, to the active colour. SEQUENTIAL and any other mode
	 * reset the drawable and use the inactive colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case SHUFFLE:
					shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
	 * drawable and differ only in the final tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Lower-cases the activity type and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		String activityType = "Audio";
		return activityType.toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio269664_activity_title); 
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * statusText is updated even when the title view cannot be found, so saved state and the
	 * no-track comparisons follow the last requested title.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	
	/**
	 * Applies the mode to this screen's playlist and to the service's. A service playlist that
	 * isSameAs this one is not shuffled a second time, and switching to SEQUENTIAL only changes
	 * the flag. The mode is stored as PLAYLIST_MODE, which getShuffleMode reads back on each use.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = mode;
				if (mode == Playlist.ShuffleMode.SHUFFLE) {
					if (playlist == null || ! servicePlaylist.isSameAs(playlist)) {
						servicePlaylist.shuffle();
					}
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences preferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Unlike shuffle, the service gets the mode through setRepeatMode instead of a change to its
	 * playlist object. The mode is stored as REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * True when the text differs from the last bad response. null is never new, and while
	 * lastBadHtml is null every non-null value is new.
	 */
	private boolean isNewHtml(String html) {
		return (html != null
				&& ! html.equals(lastBadHtml));
	}
	
	/**
	 * At most one of play and pause is visible. Pause shows only when requested and the service is
	 * on this playlist, so another list playing leaves the play button showing.
	 */
	private void updatePlayPauseVisibility(boolean showPause) {
		showPause = (showPause && isPlayingThisPlaylist());
		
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
	 * Stores the first fully visible row (0 when none is fully visible) as listIndex, which
	 * refreshPlaylistView scrolls back to. The playlist's state and current index are stored next
	 * to it, all in the activity's private preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int trackIndex = 0;
			trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (trackIndex == -1) {
				trackIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", trackIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Whether the service's playlist counts as this screen's is decided by isSameAs, not by
	 * identity. The result is false without a service or a playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;
		if (audioService != null) {
			if (playlist != null) {
				result = playlist.isSameAs(audioService.getPlaylist());
			}
		}
		return result;
	}
	
	/**
	 * Reads REPEAT_MODE with OFF as the default. valueOf throws if the stored name matches no
	 * constant. The playlist and service fallbacks run only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
		if (preferences != null) {
			String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same scheme as getRepeatMode: PLAYLIST_MODE with SEQUENTIAL as the default, and the other
	 * sources used only without a preferences object.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
		if (preferences != null) {
			String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Looks up the seek bar again. When the service is on this playlist, the bar's max becomes the
	 * track duration, the position and total time are shown (0:00 when the service reports -1),
	 * the drag listener is installed and play/pause is matched. A playing service also starts the
	 * once-a-second progressUpdater. In every other case the bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// trackTitleView is null after playTrack or onStop cleared it, so the title is
					// filled from the service's now-playing text.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int currentPosition = audioService.getPosition();
					if (currentPosition != - 1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					duration = audioService.getDuration();
					if (duration != - 1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The updater reposts itself only while the service is playing, so it ends
						// by itself after pause or stop.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek. setProgress calls from broadcasts and the updater
						// pass fromUser false, so they do not loop back into seekTo.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	/**
	 * The playlist is passed through the manager's static setCurrentPlaylist before the service
	 * starts; the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.action.SAVE");
		intent.setClass(this, Audio269664_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269664_playlist.json");
		Audio269664_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Creates the adapter the first time, or else swaps its playlist, then scrolls to the
	 * listIndex saved by savePlaybackState.
	 */
	private void refreshPlaylistView() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269664));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int trackIndex = prefs.getInt("listIndex", 0);
				
				if (layoutManager != null) {
					layoutManager.scrollToPosition(trackIndex);
				}
			}
			// With pendingRefresh set, track 0 starts when the service is stopped, or paused on a
			// different playlist. The flag is cleared once a playlist and a service exist, whether
			// or not playback started.
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean playThisList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playThisList)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}
	
	/**
	 * Marks the index current, gives the playlist to the service with autoplay off, and sends the
	 * play action with TRACK_INDEX. Nothing is sent when the adapter has no item at that index or
	 * audioService is null. trackTitleView is cleared so updateSeekBar fills the title from the
	 * service.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			
			// audioService can still be set after onStop unbound it. In that case the play intent
			// is also used to bind again, and onServiceConnected updates the seek bar.
			if (! serviceBound) {
				bindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The comparison is with the playlist field, which the receiver callers have
				// already set to newPlaylist. A service holding that exact instance skips the
				// index search.
				if (! servicePlaylist.isSameInstance(playlist)) {
					// A service on an unrelated list keeps it: the method returns without handing
					// newPlaylist over.
					if (! servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only while it still points at the service's
					// current item. Otherwise the item is looked for in newPlaylist first with
					// indexOf, then by URI. Example: the current track sits at 5 in the reloaded
					// list, so indexOf returns 5 and that index becomes current.
					if (trackIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied so the new list reports playing or paused
				// like the one it replaces.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Transport buttons act on the audio service through startService intents. Play first hands
	 * this playlist over, so it also moves the service away from another list. Prev and next move
	 * the service only when it is on this playlist; otherwise only the local current index moves
	 * and the list redraws.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(
							"com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();  
					getActivityTitleForAnalytics();
				}
			}
			
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			
			else if (id == R.id.indicator_shuffle) {
				// The toggle reads the stored mode, not the playlist's, so it works even before a
				// playlist exists.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
				}
			}
		}
	}
	
	/**
	 * The menu item's id is the track index and its group id is the action. Groups 1 to 4 and 6
	 * come from onCreateItemContextMenu. An id of -1 or an unknown group falls through to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int trackIndex = item.getItemId();
		
		if (trackIndex != - 1) {
			handled = true;
			switch (item.getGroupId()) {
				case 1: // ringtone
					if (ringtoneMenuEnabled) {
						// Setting a sound needs two grants: write-settings on API 23+ first, then
						// storage. Both paths end in setAsSound with this track index.
						if (canWriteSettings()) {
							handleStoragePermission(1, trackIndex);
						} else {
							requestWriteSettings(1, trackIndex);
						}
					}
					break;
				
				case 2: // notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(2, trackIndex);
						} else {
							requestWriteSettings(2, trackIndex);
						}
					}
					break;
				
				case 3: // alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(3, trackIndex);
						} else {
							requestWriteSettings(3, trackIndex);
						}
					}
					break;
				
				case 4: // share
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String text = buildTrackText(audioItem);
								// Share from the context menu uses the same text rule as the share
								// option: the item's text, or the app name when that text is
								// empty.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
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
				
				case 14: // play
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				
				case 15: // play from start
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				
				// Pause, stop and rewind reach the service only for the row that is current in the
				// playlist the service is playing. Other rows are ignored, except that rewind
				// still resets their cached progress.
				case 16: { // pause
					boolean ok = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							ok = playlist.isCurrentIndex(trackIndex);
						}
					}
					if (ok) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
				
				case 17: { // stop
					boolean ok = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							ok = playlist.isCurrentIndex(trackIndex);
						}
					}
					if (ok) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
				
				case 18: // rewind
					// For the current row, rewind seeks the service to 0 and zeroes the cached
					// progress. For any other row only the cached progress is reset, and that
					// needs the cache service.
					boolean refresh = false;
					if (audioService != null && playlist != null) {
						boolean ok = false;
						if (playlist.isSameAs(audioService.getPlaylist())) {
							ok = playlist.isCurrentIndex(trackIndex);
						}
						if (ok) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							refresh = true;
							if (cacheService != null) {
								String url = playlist.getUri(trackIndex);
								cacheService.setProgress(url, 0);
								refresh = true;
							}
						} else {
							if (cacheService != null) {
								String url = playlist.getUri(trackIndex);
								cacheService.setProgress(url, 0);
								refresh = true;
							}
						}
					}
					if (refresh) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				
				// Records the item and opens the progress dialog (id 3). onPrepareDialog then
				// starts the fetch whose result replaces it with the info dialog (id 2).
				case 6: // track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLive();
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				
				// Download and preload differ only in the last download argument and the AUTOPLAY
				// extra, true here and false for preload. Without a bound cache service the
				// request goes to AudioCacheService as a started intent.
				case 11: // download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioItem.isDownloadable()
									&& ! audioItem.type.isLive()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true);
								} else {
									Intent intent = new Intent(
											"com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", 
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
									startService(intent);
								}
								
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				
				case 12: // preload
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioItem.isDownloadable()
									&& ! audioItem.type.isLive()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, false);
								} else {
									Intent intent = new Intent(
											"com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", 
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				
				// Deletion falls back to a DELETE intent when the cache service is not bound.
				case 19: // delete download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent(
										"com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", 
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				
				// Cancelling needs the bound cache service; there is no intent fallback for it.
				case 13: // cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				
				default:
					handled = false;
					break;
			}
		}
		if (! handled) {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Builds one row's long-press menu. Each item's id is the track index, so
	 * onContextItemSelected knows the row. An invalid index adds nothing, and the ringtone item
	 * also requires telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				if (ringtoneMenuEnabled) {
					if (hasTelephony()) {
						menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationMenuEnabled) {
					menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	/**
	 * Share is kept as an always-shown action with its icon when enabled, and removed otherwise.
	 * The refresh item is kept and remembered only for expandable playlists, and a waiting
	 * progress request is replayed here. The superclass overload receives the inflater and false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * goto_current_track only shows a toast. The shuffle items leave handled false, so the
	 * superclass also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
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
			
			case R.id.share:
				String text = "";
				// Prefers the service's now-playing text plus the remote URI. Without a service
				// track it builds the text from the playlist's current item.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& ! trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1){
					AudioItem audioItem = playlist.getCurrentItem();
					text = buildTrackText(audioItem);
				}
				// Falls back to the app name when no track text could be built.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}
		
		if (! handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Each time the menu opens, the submenu entries that match the stored shuffle and repeat modes
	 * are checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int modeItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				item = subMenu.findItem(modeItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int modeItemId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						modeItemId = R.id.repeat_mode_off;
						break;
					
					case ONE_TRACK:
						modeItemId = R.id.repeat_mode_single;
						break;
					
					case ALL_TRACKS:
						modeItemId = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(modeItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Finishes a storage request started in handleStoragePermission. Codes 1, 2 and 3 set the
	 * ringtone, notification or alarm sound from the parked track index when the grant was given.
	 * The pending fields are cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			
			case 2: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			
			case 3: {
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = - 1;
		pendingRingtoneType = - 1;
	}
	
	/**
	 * Return from the write-settings screen opened with request code 50. If the grant is now
	 * present and a request is parked, the storage step runs; otherwise the parked request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != - 1 && pendingRingtoneType != - 1) {
					handleStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = - 1;
				pendingRingtoneType = - 1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A row tap plays the tapped track; negative indexes are ignored.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex >= 0) {
			playTrack(trackIndex);
			
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Moves the seek bar once a second while the service plays, rescheduling itself with
	 * postDelayed. A run that finds the service not playing does not repost, which ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != - 1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						// A position of -1 is passed to setProgress, and ProgressBar clamps values
						// below 0 to 0.
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void onUserLeaveHint() {
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * The parent activity class names come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * A swatch colour of -1 leaves the controls background alone. The icon and text colours are
	 * applied in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		if (color != - 1) {
			toolbarColor = color;
			
			LinearLayout controlsLayout = 
					(LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(bodyTextColor);
	}
	
	/**
	 * A bodyTextColor of -1 means none was given. The active colour then becomes the toolbar
	 * theme's primary text colour, if that theme attribute resolves. The inactive colour is the
	 * theme's secondary text colour derived from the active one, or the active colour itself
	 * without a toolbar theme. Transport icons and time texts take the active colour; shuffle and
	 * repeat start inactive until their update methods tint them again.
	 */
	private void applyColors(int bodyTextColor) {
		if (bodyTextColor == - 1) {
			int toolbarSwatch = 
					ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarSwatch != 0) {
				activeIconColor = 
						ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarSwatch));
			}
		} else {
			activeIconColor = bodyTextColor;
		}
		inactiveIconColor = activeIconColor;
		int toolbarTheme = 
				ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveIconColor = 
					ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeIconColor);
		}
		
		ImageView imageView = 
				(ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = 
				(TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}
		textView = 
				(TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}
		imageView = 
				(ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = 
				(ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = 
				(ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = 
				(ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = 
				(TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}
	}
	
	/**
	 * Inflates the controls stub, wires the buttons to onClick, restores track-info and refresh
	 * state, then gets a playlist. Expandable playlists load asynchronously through the manager
	 * and arrive through playlistReceiver. Others are built at once from the track resource arrays
	 * and shown. Services and receivers are bound and registered in onStart, not here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio269664_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With -1 (View.NO_ID) the inflated view keeps the id from its own layout instead of
			// taking the stub's inflated id.
			stub.setInflatedId(- 1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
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
		
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
		if (appLabelRes == - 1) {
			appLabelRes = AppInfo.getLabelResource(this);
		}
		
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as being restored when a fetch was pending (an item was saved) or
			// the dialog was showing.
			restoringTrackInfo = (trackInfoItem != null ? true : showingTrackInfo);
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingRefresh = false;
		
		// If the manager is already loading, no new load starts. Its broadcast will bring the
		// playlist, and the refresh indicator resumes if it is expanding.
		boolean loading = Audio269664_PlaylistManager.isLoading(this);
		if (! loading) {
			playlistExpandable = 
					Playlist.isExpandable(this,
							com.velvavo.lgusndapplroffln.R.array.Audio269664_track_types,
							com.velvavo.lgusndapplroffln.R.array.Audio269664_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A stored file up to 86400000 ms old is accepted, the same window onRestart
				// computes as 24 * 3600 * 1000. While track info is showing or being restored, 0
				// is passed instead.
				loadPlaylist((! showingTrackInfo && ! restoringTrackInfo ? 86400000L : 0L));
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio269664/playlist_752433_544913_269664";
				Playlist.PlaylistExpander tracks = expander
						.addTracks(this,
								com.velvavo.lgusndapplroffln.R.array.Audio269664_track_files,
								com.velvavo.lgusndapplroffln.R.array.Audio269664_track_titles,
								com.velvavo.lgusndapplroffln.R.array.Audio269664_track_descriptions,
								com.velvavo.lgusndapplroffln.R.array.Audio269664_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.className = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// Without saved state the flags are computed again. With saved state the values
			// restored above are kept.
			if (savedInstanceState == null) {
				playlistExpandable = 
						Playlist.isExpandable(this,
								com.velvavo.lgusndapplroffln.R.array.Audio269664_track_types,
								com.velvavo.lgusndapplroffln.R.array.Audio269664_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio269664_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyColors take its colours from the theme until onToolbarSwatchReady supplies
		// a swatch.
		applyColors(- 1);
	}
	
	/**
	 * Binds the audio and cache services, guarded by serviceBound, bindPending and cacheBound. The
	 * three receivers are registered once each, since onStop unregisters them and sets them to
	 * null. updateSeekBar runs here and again from playerConnection once the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (! serviceBound && ! bindPending) {
			bindPending = true;
			Intent intent = new Intent(
					"com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		updateSeekBar();
	}
	
	/**
	 * Undoes onStart. An expandable playlist is saved unless a save is running, the cache task is
	 * cancelled, both services are unbound and every receiver is unregistered. Cached views are
	 * dropped, and the time label is left visible with the blinker stopped. audioService stays set
	 * until onDestroy.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && ! Audio269664_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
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
		
		trackTitleView = null;
		seekBar = null;
		
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		
		hideRefreshAction();
	}
	
	/**
	 * The scroll position and current track are saved on every pause, so refreshPlaylistView can
	 * scroll back to that row.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Cancels a pending track info task and drops the item and service references.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}
	
	/**
	 * When the screen restarts, an expandable playlist is refreshed according to the manager's
	 * status. EXPANDED expands again, SAVED reloads the file if it is under 24 hours old, and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio269664_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				int maxAge = 24 * 3600 * 1000;
				loadPlaylist(maxAge);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Saves what onCreate reads back: the pending item, the dialog texts and scroll offset, the
	 * refresh flags and the title. The scroll offset is read from the live dialog only while it is
	 * showing; otherwise the last stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
	
	/**
	 * Dialog 2 is the track info view, whose text onPrepareDialog fills in; OK or cancel clears
	 * showingTrackInfo. Dialog 3 is the indeterminate progress shown while info loads. Cancelling
	 * it stops the task and removes the dialog, so the next showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		DialogInterface.OnClickListener listener;
		DialogInterface.OnCancelListener cancelListener;
		
		switch (id) {
			case 2: // track info
				// trackInfoView is kept in a field so onPrepareDialog and onSaveInstanceState can
				// reach its child views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				};
				cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				dialog = 
						new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create();
				break;
			
			case 3: // getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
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
				break;
		}
		return dialog;
	}
	
	/**
	 * For dialog 2, the title is filled (or the no-title string), and artist, album, year,
	 * trackInfoShoutcast and description are each shown only when non-empty, with heading, divider
	 * and text hidden together otherwise. For dialog 3, the fetch starts each time the progress
	 * dialog is about to show, with the task chosen by item type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				View trackInfoHeading = null;
				View trackInfoLine = null;
				TextView trackInfoText = null;
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
				trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoArtist);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (trackInfoText != null) {
						trackInfoText.setVisibility(View.GONE);
					}
				}
				trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.album_line);
				trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoAlbum);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (trackInfoText != null) {
						trackInfoText.setVisibility(View.GONE);
					}
				}
				trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.year_line);
				trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoYear);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (trackInfoText != null) {
						trackInfoText.setVisibility(View.GONE);
					}
				}
				trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoShoutcast);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (trackInfoText != null) {
						trackInfoText.setVisibility(View.GONE);
					}
				}
				trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.description_line);
				trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (trackInfoText != null) {
						trackInfoText.setText(trackInfoDescription);
						trackInfoText.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted to the view's queue instead of run at once, and
							// it restores the saved offset only when a description is shown.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (trackInfoText != null) {
						trackInfoText.setVisibility(View.GONE);
					}
				}
			}
		}
		
		else if (id == 3) {
			AudioItem infoItem = trackInfoItem;
			if (infoItem != null) {
				if (infoItem.type.isLive()) {
					// A live item whose URI equals the last bad response skips the fetch and opens
					// the info dialog with an empty result.
					if (isNewHtml(infoItem.uri)) {
						trackInfoItem = infoItem;
						MetadataResultListener trackInfoListener = new MetadataResultListener(this, infoItem);
						MetadataFetchTask metadataTask = new MetadataFetchTask(trackInfoListener);
						trackInfoTask = metadataTask;
						metadataTask.execute(infoItem.uri);
					} else {
						showTrackInfo(infoItem, AudioResult.empty());
					}
				} else {
					trackInfoItem = infoItem;
					
					TrackResultListener trackInfoListener = new TrackResultListener(this, infoItem);
					
					if (infoItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetTask;
						try {
							String assetPath = infoItem.uri;
							
							// Example: folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3". A null or empty folder uses the uri as it is.
							if (playlist != null && playlist.folder != null && ! "".equals(playlist.folder)) {
								assetPath = playlist.folder + "/" + assetPath;
							}
							
							final AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
							assetTask.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
							
							trackInfoTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new AssetErrorRunnable(this, infoItem));
							}
						}
					} else {
						// Items that are neither live nor assets are read by FileInfoTask from
						// their URI, and the result reaches TrackResultListener.
						FileInfoTask remoteTask = new FileInfoTask(trackInfoListener);
						trackInfoTask = remoteTask;
						remoteTask.execute(infoItem.uri);
					}
				}
			} else {
				// With no pending item, TrackInfoErrorRunnable is posted instead of starting a
				// fetch.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}
	
	/**
	 * Fills the dialog fields for a live item. With a result, the title gains the song title after
	 * a blank line, and trackInfoShoutcast lists online or offline status (online when status is
	 * non-zero), current and unique listeners, peak, max and bitrate, one per line. Without one,
	 * only the item title is used. Artist, album and year are always blanked, and the description
	 * comes from the item.
	 */
	private void fillTrackInfo(AudioItem audioItem, AudioResult audioResult) {
		// Compares with AudioResult.empty() by reference, so only that exact instance counts as
		// empty.
		if (audioResult != null && audioResult != AudioResult.empty()) {
			String shoutcastInfo;
			String delim = System.getProperty("line.separator");
			if (audioResult.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + delim + delim + audioResult.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			if (audioResult.status != 0) {
				shoutcastInfo = getString(R.string.metadata_status_online);
			} else {
				shoutcastInfo = getString(R.string.metadata_status_offline);
			}
			shoutcastInfo += delim +
					getString(R.string.metadata_current_listeners,
							audioResult.currentListeners, audioResult.uniqueListeners);
			
			shoutcastInfo += delim +
					getString(R.string.metadata_peak_listeners, audioResult.peakListeners);
			
			shoutcastInfo += delim +
					getString(R.string.metadata_max_listeners, audioResult.maxListeners);
			
			shoutcastInfo += delim +
					getString(R.string.metadata_bitrate, audioResult.bitrate);
			
			trackInfoShoutcast = shoutcastInfo;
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
	 * Receives a metadata result. The dialog work is posted to handler, so callers need not be on
	 * the main thread. The fields are filled before showDialog(2) because onPrepareDialog reads
	 * them, and the progress dialog 3 is removed first.
	 */
	void showTrackInfo(final AudioItem audioItem, final AudioResult audioResult) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, audioResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * Seeds the manager's current playlist with one built only from the id, source, modes and
	 * class name, then sends the track resource arrays with SAVE_AFTER_EXPANDING set. The result
	 * returns as PLAYLIST_EXPANDED or ERROR, and the refresh indicator runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269664.PlaylistManager.action.EXPAND");
		intent.setClass(getApplicationContext(), Audio269664_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio269664/playlist_752433_544913_269664";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio269664_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",
						com.velvavo.lgusndapplroffln.R.array.Audio269664_track_files);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",
						com.velvavo.lgusndapplroffln.R.array.Audio269664_track_titles);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						com.velvavo.lgusndapplroffln.R.array.Audio269664_track_descriptions);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						com.velvavo.lgusndapplroffln.R.array.Audio269664_track_types);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269664_playlist.json");
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		showRefreshAction();
	}
	
	/**
	 * Takes the service from the binder's serviceRef and selects this screen's cache file before
	 * the reconciling task starts. onStop cancels that task.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("Audio269664_cache.dat");
			// Brings the cache records of the playlist's tracks in line with the selected cache.
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Audio269664.this;
			cacheTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackInfoRequest = null;
		}
	};
	
	/**
	 * On connect the seek bar and blinker are synced, then the playlists are reconciled. A service
	 * with no or an empty playlist gets this one without autoplay. A service already on an
	 * isSameAs list lends its instance to this screen and to the adapter, so both share one
	 * object. A service on a different list keeps playing it.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * Connects MetadataFetchTask to the activity: a result goes to showTrackInfo, and errors are
	 * only recorded as described below.
	 */
	static final class MetadataResultListener implements
			MetadataFetchTask.ResultListener {
	
		final Audio269664 activity;
	
		final AudioItem item;
	
		MetadataResultListener(final Audio269664 activity,
				final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
	
		@Override
		public final void onResult(final AudioResult metadata) {
			activity.showTrackInfo(item, metadata);
		}
	
		@Override
		public final void onError(final String html, final int statusCode) {
			// keep the raw response for these failure codes
			switch (statusCode) {
				case MetadataFetchTask.ERROR_HTTP:
				case MetadataFetchTask.ERROR_BAD_HTML:
					activity.lastBadHtml = html;
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Fills the dialog fields from file or asset metadata and opens the info dialog directly,
	 * without posting to handler. A null result blanks artist, album and year.
	 */
	static final class TrackResultListener implements TrackInfoListener {
		final Audio269664 activity;
		final AudioItem item;
	
		TrackResultListener(final Audio269664 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
	
		@Override
		public final void onTrackInfo(final AudioResult info) {
			activity.removeDialog(3);
			activity.hideRefreshAction();
			activity.trackInfoTitle = item.title;
			if(info != null) {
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
			// The fields are filled before showDialog(2), which builds the dialog contents from
			// them.
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.trackInfoItem = null;
			activity.showDialog(2);
		}
	}
	
	/**
	 * Shows track info using only the item's title and description. Every other field is blanked after
	 * hideRefreshAction.
	 */
	static final class AssetErrorRunnable implements Runnable {
		final Audio269664 activity;
		final AudioItem item;
	
		AssetErrorRunnable(final Audio269664 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
	
		@Override
		public final void run() {
			// The progress dialog is removed, not just dismissed, so the next showDialog(3)
			// creates it again.
			activity.removeDialog(3);
			activity.hideRefreshAction();
			// The pending item is cleared before the fields are set, unlike TrackResultListener, which
			// clears it afterwards.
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
