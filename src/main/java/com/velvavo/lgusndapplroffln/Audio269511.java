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

/**
 * Acts as its own click listener for every transport button wired in onCreate, and as the
 * row-click and context-menu listener that PlaylistAdapter receives in refreshPlaylistView.
 */
public class Audio269511 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Dialog ids for showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
	 * each id, so the two switches must stay in step.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These values double as context-menu group ids while the menu item id carries the row
	 * position, which is how onContextItemSelected recovers both the action and the track.
	 */
	private static final int MENU_ITEM_SET_RINGTONE = 1;
	private static final int MENU_ITEM_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_ITEM_SET_ALARM_SOUND = 3;
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_GET_TRACK_INFO = 6;
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_DOWNLOAD_ONLY = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_PLAY_ONCE = 14;
	private static final int MENU_ITEM_PLAY_REPEAT = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_CANCEL = 17;
	private static final int MENU_ITEM_RESTART = 18;
	private static final int MENU_ITEM_DELETE_CACHED_FILE = 19;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound-setting request.
	 */
	private static final int REQUEST_SETTINGS = 50;

	/**
	 * This named file holds the shuffle and repeat modes, while the list scroll index, current
	 * track and player state go to getPreferences, so the keys below live in two different
	 * preference stores.
	 */
	private static final String PREFS_NAME = "com.velvavo.lgusndapplroffln.AudioActivity";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Shared by every instance and consulted by isParentReachable to decide whether the parent
	 * screen can be navigated to.
	 */
	private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();
	private static boolean sRetainedFlag = true;

	/**
	 * Mirrors the text last written to the track title view; it is saved in instance state and
	 * compared against the no_track string to decide whether to clear the status.
	 */
	private String mStatusText;

	protected RecyclerView mPlaylistRecycler;
	protected LinearLayoutManager mLayoutManager;
	/**
	 * -1 marks the label resource as not yet resolved; onCreate resolves it once, and it is used
	 * for the app name in share messages.
	 */
	int mAppLabelRes = -1;

	private boolean mRetaining;
	/**
	 * When true, the next service connection or playlist view refresh starts playback at track 0
	 * and then clears the flag; onCreate resets it to false.
	 */
	private boolean mRefreshPending;
	private MenuItem mRefreshActionView;
	private boolean mProgressMode; // start the refresh spinner once the action item exists
	/**
	 * Set when the track resources describe a playlist that the playlist manager has to expand; it
	 * selects the load path in onCreate, onRestart and onStop and is kept across recreation.
	 */
	private boolean mPlaylistIsExpandable;
	/**
	 * The playlist shown in the list; it can be swapped for the service's own instance on connect,
	 * or for the manager's instance when a load or expand broadcast arrives.
	 */
	private Playlist mPlaylist;

	private TextView mTimeCurrentView;
	private TextView mTimeTotalView;
	private SeekBar mSeekBar;
	private TextView mTrackTitleView;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private AudioServiceReceiver mAudioServiceReceiver;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	/**
	 * Holds the pending sound type (1 ringtone, 2 notification, 3 alarm) and its row while a
	 * permission dialog or request is outstanding; -1 in either means nothing is pending, and the
	 * type is also used as the permission request code.
	 */
	private int mPendingPermissionRequest = -1;
	private int mPendingPermissionPosition = -1;
	/**
	 * Obtained from the binder in onServiceConnected and set to null in onDestroy; many paths test
	 * it for null instead of mAudioServiceBound.
	 */
	private AudioService mAudioService;
	private boolean mAudioServiceBound = false;
	private AudioCacheService mAudioCacheService;
	private boolean mAudioCacheServiceBound;
	private PlayerType mPlayerType = PlayerType.STREAM;
	private Toast mToast = null;
	private int mToolbarSwatchColor;
	private int mPrimaryColor = -536870913;
	private int mSecondaryColor = -536870913;
	/**
	 * True from bindService until onStop, so onStart does not bind a second time while a
	 * connection is still on its way.
	 */
	private boolean mServiceBinding = false;
	private boolean mAllowSetRingtone = true;
	private boolean mAllowSetNotificationSound = true;
	private boolean mAllowSetAlarmSound = true;
	private boolean mAllowShare = true;
	private boolean mIsShowingShareAction = true;
	private boolean mBlink = false;
	/**
	 * Created with the no-argument constructor, so it is tied to the looper of the thread that
	 * builds the activity and posted runnables run on that thread.
	 */
	private final Handler mHandler = new Handler();
	private int mDisplayRotation = -1;

	/**
	 * Decides whether the options menu keeps the refresh item; it is set for expandable playlists
	 * and survives recreation through instance state.
	 */
	private boolean mNeedRefreshAction;
	/**
	 * True while the track-info dialog is up; the OK button and cancel clear it, and onCreate uses
	 * the restored value to decide how old a saved playlist may be.
	 */
	boolean showingTrackInfo;
	private CacheSession mCacheClient;
	private CacheSyncTask mCacheStatusTask;
	/**
	 * The item whose info is being fetched; it is non-null while the progress dialog is pending
	 * and is parcelled into instance state so the fetch restarts after recreation.
	 */
	AudioItem mGettingTrackInfoItem;
	TrackInfoTask mTrackInfoTask;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	int mTrackInfoScrollY;
	private View mTrackInfoView;
	/**
	 * isNewUrl compares item URIs against this value before a live-stream metadata request;
	 * volatile makes a write from another thread visible to the UI thread.
	 */
	volatile String mLastBadHtml; // last URL that returned bad metadata

	/**
	 * Binding callback for the playback service: it takes the service from the binder, refreshes
	 * the seek bar, restarts the blink timer if playback is paused, and reconciles the service's
	 * playlist with this activity's.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mAudioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			mAudioServiceBound = true;
			updateSeekBar();
			if (mAudioService != null && mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (mBlinkTimer != null) {
					mBlinkTimer.start();
				}
			}

			// Three outcomes: an empty service playlist receives ours; a service playlist with the
			// same tracks replaces ours so both sides share one instance and the adapter shows it;
			// a different non-empty playlist is left alone, which makes isPlayingCurrentPlaylist
			// false and keeps the controls idle.
			if (mPlaylist != null && mAudioService != null) {
				// Make sure the active playlist matches our current playlist.
				Playlist pl = mAudioService.getPlaylist();
				if (pl == null || pl.size() == 0) {
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.startIndex = 0;
					mAudioService.setAutoPlay(false);
				} else if (mPlaylist.isSameAs(pl)) {
					mPlaylist = pl;
					mAudioService.startIndex = 0;
					mAudioService.setAutoPlay(false);
					PlaylistAdapter a = (PlaylistAdapter) mPlaylistRecycler.getAdapter();
					if (a != null) {
						a.setPlaylist(pl);
					}
				}
				if (mRefreshPending) {
					playTrack(0);
					mRefreshPending = false;
				}
			}

			// Indicators are redrawn from the persisted modes because the service may have been
			// created before this activity.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mAudioServiceBound = false;
		}
	};

	/**
	 * Binding callback for the cache service; selectCache runs before the sync task starts so that
	 * hasItem and getItem in the task read this activity's cache index.
	 */
	private ServiceConnection mCacheServiceBinding = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mAudioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			mAudioCacheServiceBound = true;

			// Load the cache file for this class.
			mAudioCacheService.selectCache("Audio269511_cache.dat");
			// Bring the cache states of the playlist's items in line with the loaded index.
			mCacheStatusTask = new CacheSyncTask();
			mCacheStatusTask.mThis = Audio269511.this;
			mCacheStatusTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mAudioCacheServiceBound = false;
			// A lost connection also drops mCacheClient, while mAudioCacheService keeps its last
			// reference.
			mCacheClient = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, producing a blink; it
	 * is started while playback is paused and stopped, with the label forced visible, on the other
	 * states.
	 */
	private BlinkTimer mBlinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (mTimeCurrentView != null) {
				if (mBlink) {
					mTimeCurrentView.setVisibility(View.VISIBLE);
				} else {
					mTimeCurrentView.setVisibility(View.INVISIBLE);
				}
				mBlink = !mBlink;
			}
		}});
	/**
	 * Polls the service position into the seek bar and time label, reposting itself every 1000 ms
	 * while the service reports playing; the chain ends when playback stops or onStop nulls
	 * mSeekBar.
	 */
	private Runnable mSeekUpdater = new Runnable() {
		@Override
		public void run() {
			if (mAudioService != null) {
				if (mSeekBar != null){
					int position = mAudioService.getPosition();
					if (position != -1) {
						mSeekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						mSeekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (mAudioService.isPlaying()) {
						// Keep updating once a second while playing.
						mSeekBar.postDelayed(mSeekUpdater, 1000);
					}
				}
			}
		}};

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (mAudioService != null) {
					// The service is handed our playlist before the play intent so that
					// TRACK_INDEX refers to this list; the index falls back to 0 when there is no
					// playlist.
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.startIndex = 0;
					Intent startIntent = new Intent(mAudioService.getPlayAction(), null,
							this, mAudioService.getClass());
					startIntent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX",
							(mPlaylist != null ? mPlaylist.getCurrentIndex() : 0));
					startIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (mAudioService != null) {
					Intent startIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
					startService(startIntent);
				}
			} else if (id == R.id.stop) {
				if (mAudioService != null) {
					Intent startIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
					startService(startIntent);
				}
			} else if (id == R.id.prev) {
				// When another playlist is playing, prev and next change only the highlighted row
				// here and leave the service's playback untouched.
				if (isPlayingCurrentPlaylist()) {
					Intent startIntent = new Intent(mAudioService.getPreviousAction(), null,
							this, mAudioService.getClass());
					startService(startIntent);
				} else {
					if (mPlaylist != null) {
						mPlaylist.previous();
						RecyclerView.Adapter a = mPlaylistRecycler.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent startIntent = new Intent(mAudioService.getNextAction(), null,
							this, mAudioService.getClass());
					startService(startIntent);
				} else {
					if (mPlaylist != null) {
						mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter a = mPlaylistRecycler.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle flips between SEQUENTIAL and SHUFFLE with a toast; setShuffleMode
				// persists the choice.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; for
				// example, two taps from OFF end on ALL_TRACKS.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
			AudioItem item = mPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_ITEM_GET_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (mAllowSetRingtone && isVoiceCapable()) {
				menu.add(MENU_ITEM_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (mAllowSetNotificationSound) {
				menu.add(MENU_ITEM_SET_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (mAllowSetAlarmSound) {
				menu.add(MENU_ITEM_SET_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (mAllowShare) {
				menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Runs on a background thread and brings the cache service's records for the playlist in line
	 * with the files on disk and with what the playback service is doing, returning whether
	 * anything changed. mThis must be assigned before execute, and cancellation is checked before
	 * each item.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

		Audio269511 mThis;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean update = false;
			if (mThis.mPlaylist == null || mThis.mAudioCacheService == null) {
				if (mThis.mPlaylist != null) {
					AudioCacheService service = mThis.mAudioCacheService;
				}
				update = false;
			} else {
				// With caching disabled, trustExistingFiles is false and every downloaded flag
				// found is cleared even when its file is still present.
				boolean trustExistingFiles = CacheSettings.isCacheEnabled();
				boolean restoreStaleQueued = CacheSettings.isAutoDownloadEnabled();

				if (mThis.mAudioService != null) {
					// When the service plays another playlist, an empty item stands in for its
					// current item so that no row of ours is treated as the service's track.
					boolean matches = mThis.mPlaylist.isSameAs(mThis.mAudioService.getPlaylist());
					AudioItem serviceItem = (matches ? mThis.mAudioService.getCurrentItem() : AudioItem.empty());
					int n = mThis.mPlaylist.size();
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = mThis.mPlaylist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean itemMatches = item.matches(serviceItem);
							if (mThis.mAudioCacheService.hasItem(path)) {
								CacheItem cacheItem = mThis.mAudioCacheService.getItem(path);
								// A downloaded entry stays downloaded only if its file is still there.
								if (cacheItem.downloaded) {
									// The downloaded flag survives only if caching is enabled, the
									// path is non-empty and the cached file exists; for example, a
									// cached file deleted from storage clears the flag and sets
									// update.
									if (!(trustExistingFiles && path != null && path.length() > 0 &&
											mThis.mAudioCacheService != null &&
											new File(mThis.mAudioCacheService.getPath(path)).exists())) {
										mThis.mAudioCacheService.setDownloaded(path, false);
										update = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// With isAutoDownloadEnabled on, queued entries are re-submitted without
								// autoplay, except live streams and unplayable items, which are
								// left queued.
								if (restoreStaleQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										mThis.mAudioCacheService.download(item.uri, false,
												false);
									}
								} else {
									// A record left as PLAYING or STREAMING for a track the
									// service is not on, or while another playlist plays, is reset
									// to STOPPED.
									if ((state == CacheItem.CacheState.PLAYING ||
												state == CacheItem.CacheState.STREAMING) &&
											(!matches || !itemMatches)) {
										mThis.mAudioCacheService.setStatus(path,
												CacheItem.CacheState.STOPPED);
										update = true;
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing
							// and PAUSED while paused; in any other service state its record is
							// left as it was.
							if (matches && itemMatches) {
								if (mThis.mAudioService.isPlaying()) {
									if (mThis.mAudioService.isStreaming()) {
										mThis.mAudioCacheService.setStatus(path,
												CacheItem.CacheState.STREAMING);
										update = true;
									} else {
										mThis.mAudioCacheService.setStatus(path,
												CacheItem.CacheState.PLAYING);
										update = true;
									}
								} else if (mThis.mAudioService.isPaused()) {
									mThis.mAudioCacheService.setStatus(path,
											CacheItem.CacheState.PAUSED);
									update = true;
								}
							}
						}
					}
				} else {
					// Without a bound playback service, downloaded flags are still checked against
					// the files, but playback states are left untouched.
					int n = mThis.mPlaylist.size();
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = mThis.mPlaylist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (mThis.mAudioCacheService.hasItem(path)) {
								CacheItem cacheItem = mThis.mAudioCacheService.getItem(path);
								if ((cacheItem.downloaded &&
										!(trustExistingFiles && path != null && path.length() > 0 &&
												mThis.mAudioCacheService != null && new File(
												mThis.mAudioCacheService.getPath(path)).exists()))) {
									mThis.mAudioCacheService.setDownloaded(path, false);
									update = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(update);
		}

		@Override
		protected void onPostExecute(Boolean update) {
			// Runs on the UI thread; a cancelled task or a run with no changes does not redraw the
			// list.
			if (!isCancelled() && update && mThis.mPlaylistRecycler != null) {
				RecyclerView.Adapter a = mThis.mPlaylistRecycler.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			case MENU_ITEM_SET_RINGTONE: {
				if (mAllowSetRingtone) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}
			case MENU_ITEM_SET_NOTIFICATION_SOUND: {
				if (mAllowSetNotificationSound) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}
			case MENU_ITEM_SET_ALARM_SOUND: {
				if (mAllowSetAlarmSound) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}
			case MENU_ITEM_SHARE: {
				if (mAllowShare) {
					Intent i = null;
					if (mPlaylist != null) {
						AudioItem item = mPlaylist.getItem(position);
						if (item != null) {
							// If the composed text comes back empty, the app name is shared in the
							// listening_to format instead.
							String message = getListeningToText(item);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, mAppLabelRes));
							}
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (i != null) {
						startActivity(i);
					}
				}
				break;
			}
			case MENU_ITEM_GET_TRACK_INFO: {
				if (mPlaylist != null) {
					AudioItem item = mPlaylist.getItem(position);
					if (item != null) {
						item.type.isLive();
						// Only the item is stored here; showing the progress dialog triggers
						// onPrepareDialog, which starts the actual fetch.
						mGettingTrackInfoItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case MENU_ITEM_DOWNLOAD_AND_PLAY: {
				if (mPlaylist != null) {
					AudioItem item = mPlaylist.getItem(position);
					// Live streams and items that are not downloadable are skipped. Without a
					// bound cache service, the request goes to AudioCacheService as an intent
					// whose AUTOPLAY extra is true here and false for download-only.
					if (item != null && item.isDownloadable() && !item.type.isLive()) {
						if (mAudioCacheService != null) {
							mAudioCacheService.download(item.uri, false, true);
						} else {
							Intent cacheIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case MENU_ITEM_DOWNLOAD_ONLY: {
				if (mPlaylist != null) {
					AudioItem item = mPlaylist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLive()) {
						if (mAudioCacheService != null) {
							mAudioCacheService.download(item.uri, false, false);
						} else {
							Intent cacheIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			case MENU_ITEM_CANCEL_DOWNLOAD: {
				if (mPlaylist != null && mAudioCacheService != null) {
					AudioItem item = mPlaylist.getItem(position);
					if (item != null) {
						mAudioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case MENU_ITEM_PLAY_ONCE: {
				playTrack(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_ITEM_PLAY_REPEAT: {
				playTrack(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_ITEM_PAUSE: {
				// Pause and cancel act only when the service holds our playlist and the row is
				// valid; they clear startIndex and autoplay first, then send the action to the
				// service, which applies it to whatever track it is playing.
				if (mAudioService != null && mPlaylist != null &&
						mPlaylist.isSameAs(mAudioService.getPlaylist()) &&
						mPlaylist.isValidIndex(position)) {
					mAudioService.startIndex = 0;
					mAudioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(mAudioService.getPauseAction(),
							null, this, mAudioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case MENU_ITEM_CANCEL: {
				if (mAudioService != null && mPlaylist != null &&
						mPlaylist.isSameAs(mAudioService.getPlaylist()) &&
						mPlaylist.isValidIndex(position)) {
					// Stop the playlist from continuing after this is finished.
					mAudioService.startIndex = 0;
					mAudioService.setAutoPlay(false);

					// Cancel this item.
					Intent pauseIntent = new Intent(mAudioService.getStopAction(),
							null, this, mAudioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case MENU_ITEM_RESTART: {
				// Restart seeks the service back to 0 when it holds our playlist and resets the
				// stored cache progress for the row to 0; either path redraws the rows so the
				// reset progress shows.
				if (mAudioService != null && mPlaylist != null) {
					boolean reset = false;
					if (mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isValidIndex(position)) {
						mAudioService.startIndex = 0;
						mAudioService.setAutoPlay(false);
						mAudioService.seekTo(0);
						if (mAudioCacheService != null) {
							mAudioCacheService.setProgress(mPlaylist.getUri(position), 0);
						}
						reset = true;
					} else if (mAudioCacheService != null) {
						mAudioCacheService.setProgress(mPlaylist.getUri(position), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter a = mPlaylistRecycler.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case MENU_ITEM_DELETE_CACHED_FILE: {
				if (mPlaylist != null) {
					AudioItem item = mPlaylist.getItem(position);
					if (item != null) {
						if (mAudioCacheService != null) {
							mAudioCacheService.deleteCachedFile(item.uri);
						} else {
							Intent cacheIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Every handled group reports the event as consumed, even when its guard prevented any
		// action.
		return true;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setToolbarTitle(R.string.Audio269511_activity_title);

		// The stub is swapped for the music_controls layout; a null inflate result hides the stub
		// so the screen still lays out without controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View bar = stub.inflate();
			if (bar == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(this);
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(this);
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

		mPlaylistRecycler = (RecyclerView) findViewById(R.id.recycler);
		mPlaylistRecycler.setHasFixedSize(true);

		mLayoutManager = new LinearLayoutManager(this);
		mPlaylistRecycler.setLayoutManager(mLayoutManager);

		if (mAppLabelRes == -1) {
			mAppLabelRes = AppInfo.getLabelResource(this);
		}

		boolean needRestoreTrackInfoDialog = false;
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			needRestoreTrackInfoDialog = showingTrackInfo;
			// Each key read here must match the one written in onSaveInstanceState, including the
			// spelling of LastBad7Html.
			mLastBadHtml = icicle.getString("LastBad7Html");
			mGettingTrackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			if (mGettingTrackInfoItem != null) {
				needRestoreTrackInfoDialog = true;
			}
			mTrackInfoTitle = icicle.getString("TrackInfoTitle");
			mTrackInfoAlbum = icicle.getString("TrackInfoAlbum");
			mTrackInfoArtist = icicle.getString("TrackInfoArtist");
			mTrackInfoYear = icicle.getString("TrackInfoYear");
			mTrackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			mTrackInfoDescription = icicle.getString("TrackInfoDescription");
			mTrackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			mStatusText = icicle.getString("StatusText");
			if (mStatusText != null) {
				setStatusText(mStatusText);
			}
			mProgressMode = icicle.getBoolean("StartProgressWhenActionReady");
			mNeedRefreshAction = icicle.getBoolean("NeedRefreshAction");
			mPlaylistIsExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		mRefreshPending = false;
		// If the playlist manager is idle, an expandable playlist is loaded from its saved file
		// and a fixed one is built at once from the resource arrays. If the manager is already
		// busy, for example after a rotation, the activity waits for its broadcast and shows the
		// spinner while it expands.
		if (!Audio269511_PlaylistManager.isLoadingOrExpanding(this)) {
			mPlaylistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio269511_track_types, R.array.Audio269511_track_files);
			if (mPlaylistIsExpandable) {
				mNeedRefreshAction = true;
				// Accept a saved playlist up to one day old unless track info is being restored.
				loadPlaylist((showingTrackInfo || needRestoreTrackInfoDialog ? 0L : 86400000L));
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The id matches the one used in expandPlaylist, so both paths produce playlists
				// with the same identity.
				builder.id = "Audio269511/playlist_752433_544913_269511";
				Playlist.PlaylistExpander resources = builder.addTracks(this, R.array.Audio269511_track_files,
						R.array.Audio269511_track_titles, R.array.Audio269511_track_descriptions,
						R.array.Audio269511_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.className = getClass().getName();
				mPlaylist = resources.build();
				refreshPlaylistView();
			}
		} else {
			if (icicle == null) {
				mPlaylistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio269511_track_types, R.array.Audio269511_track_files);
				mNeedRefreshAction = mPlaylistIsExpandable;
			}
			if (Audio269511_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, contentLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			mDisplayRotation = display.getRotation();
		}

		// -1 selects the theme's text colors until onToolbarSwatchReady supplies a swatch color.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater li = LayoutInflater.from(this);
				mTrackInfoView = li.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(mTrackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String msg = getString(R.string.getting_track_info);
				progressDialog.setMessage(msg);
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task, clears the pending item
				// and removes the dialog so the next request builds a fresh one; with no task set,
				// cancelling only dismisses it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (mTrackInfoTask != null) {
							mTrackInfoTask.cancel(true);
							mTrackInfoTask = null;
							mGettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (mIsShowingShareAction) {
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
		if (mNeedRefreshAction) {
			mRefreshActionView = menu.findItem(R.id.refresh);
			if (mProgressMode) {
				startRefreshSpinner();
			}
		} else {
			mRefreshActionView = null;
			menu.removeItem(R.id.refresh);
		}
		handled = super.onCreateOptionsMenu(inflater, menu, handled);
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBlinkTimer.stop();

		// Cancel a track info request that is still loading.
		if (mTrackInfoTask != null) {
			mTrackInfoTask.cancel(true);
			mTrackInfoTask = null;
		}
		mGettingTrackInfoItem = null;
		mAudioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				// Example: with the service on a remote track titled Song A, the text is
				// listening_to("Song A") followed by a space and the track's URI; with no service
				// track but a current row, the row's text is used; if both yield nothing, the app
				// name is shared.
				String nowPlaying = "";
				// A service track title is preferred, with the stream URL added for streams;
				// otherwise the list's current item is used, and last the app label.
				if (mAudioService != null && mAudioService.hasTrack()) {
					String title = mAudioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = mAudioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				} else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
					nowPlaying = getListeningToText(mPlaylist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, mAppLabelRes));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(i);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (mAudioService != null) {
					Intent startIntent = new Intent(mAudioService.getStopAction(),
							null, this, mAudioService.getClass());
					startService(startIntent);
				}
				handled = true;
				break;
			}
			default:
				break;
		}
		// Items not marked handled also reach the superclass, which may handle them itself.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		mRetaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && mTrackInfoView != null) {
				TextView titleText = (TextView) mTrackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
						titleText.setText(mTrackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
				View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
				if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(mTrackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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
				View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
				View albumLine = mTrackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) mTrackInfoView.findViewById(R.id.album_text);
				if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(mTrackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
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
				View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
				View yearLine = mTrackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) mTrackInfoView.findViewById(R.id.year_text);
				if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(mTrackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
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
				View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
				if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(mTrackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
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
				View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) mTrackInfoView.findViewById(R.id.description_text);
				if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(mTrackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description has been
							// laid out; scrolling right away would be clamped against the old
							// content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, mTrackInfoScrollY);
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = mGettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					// Don't query a URL again that already returned bad metadata.
					if (isNewUrl(item.uri)) {
						mGettingTrackInfoItem = item;
						MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
							@Override
							public void onResult(AudioResult result) {
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String html, int code) {
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(listener);
						mTrackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, AudioResult.empty());
					}
				} else {
					mGettingTrackInfoItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(AudioResult result) {
							showTrackInfo(item, result);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						mTrackInfoTask = task;
						try {
							String path = item.uri;
							String folder = mPlaylist != null ? mPlaylist.folder : null;
							// Example: folder "tracks" and path "a.mp3" give "tracks/a.mp3"; a
							// null or empty folder leaves "a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							mTrackInfoTask = null;
							mGettingTrackInfoItem = null;
							if (mHandler != null) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, AudioResult.empty());
									}
								});
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(listener);
						mTrackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Audio269511.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Clears the task references at once, then posts the dialog work to mHandler so it runs on the
	 * thread that created the activity.
	 */
	private void showTrackInfo(final AudioItem item, final AudioResult result) {
		mTrackInfoTask = null;
		mGettingTrackInfoItem = null;
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Audio269511.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

					// A non-empty result adds the song title under the item title after a blank
					// line, and builds the stream block one line per value: online or offline from
					// status, current and unique listeners, peak, maximum and bitrate; status 0
					// counts as offline.
					if (result != null && result != AudioResult.empty()) {
						String newline = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							mTrackInfoTitle = item.title + newline + newline + result.getSongTitle();
						} else {
							mTrackInfoTitle = item.title;
						}
						mTrackInfoShoutcast = ((result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline + getString(R.string.metadata_max_listeners, result.maxListeners) + newline + getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						mTrackInfoTitle = item.title;
						mTrackInfoShoutcast = "";
					}
					mTrackInfoArtist = "";
					mTrackInfoAlbum = "";
					mTrackInfoYear = "";
					mTrackInfoDescription = item.description;
					mTrackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio269511.this.showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Active shuffle is drawn in the primary color and sequential in the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (mode) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					view.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on our playlist and on the service's; persisting with commit writes
	 * synchronously, so a getShuffleMode call right after reads the new value.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (mPlaylist != null) {
			mPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				mPlaylist.shuffle();
			}
		}
		Playlist playlist = null;
		if (mAudioService != null) {
			playlist = mAudioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Reshuffle the service playlist unless it holds the same tracks as ours.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (mPlaylist == null || !playlist.isSameAs(mPlaylist))) {
				playlist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS use the primary color and
	 * OFF the secondary.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(mSecondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(mPrimaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(mPrimaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(mSecondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service, our playlist, the indicator and the saved preference are all updated so later
	 * reads through getRepeatMode agree.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (mAudioService != null) {
			mAudioService.setRepeatMode(mode);
		}
		if (mPlaylist != null) {
			mPlaylist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Stores the first fully visible row; -1, as with an empty list or no row fully visible, is
	 * saved as 0.
	 */
	private void savePlaylistState() {
		if (mLayoutManager != null) {
			int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (mPlaylist != null) {
						editor.putString(PREF_PLAYER_STATE, mPlaylist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, mPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The pause button replaces play only when the service is playing and holds our playlist;
	 * otherwise play is shown.
	 */
	private void updateControls(boolean isPlaying) {
		if (isPlaying && isPlayingCurrentPlaylist()) {
			if (mPlayButton == null) {
				mPlayButton = (ImageButton) findViewById(R.id.play);
			}
			if (mPlayButton != null) {
				mPlayButton.setVisibility(View.GONE);
			}
			if (mPauseButton == null) {
				mPauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (mPauseButton != null) {
				mPauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (mPlayButton == null) {
				mPlayButton = (ImageButton) findViewById(R.id.play);
			}
			if (mPlayButton != null) {
				mPlayButton.setVisibility(View.VISIBLE);
			}
			if (mPauseButton == null) {
				mPauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (mPauseButton != null) {
				mPauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId;
				switch (getRepeatMode()) {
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

	@Override
	protected void onRestart() {
		super.onRestart();
		if (mPlaylistIsExpandable) {
			AdHelper.resume();
			PlaylistStatus state = Audio269511_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause clears the flag.
		mRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		if (mGettingTrackInfoItem != null) {
			icicle.putParcelable("GettingTrackInfo", mGettingTrackInfoItem);
		}
		icicle.putString("LastBad7Html", mLastBadHtml);
		icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && mTrackInfoView != null) {
			View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				mTrackInfoScrollY = scrollView.getScrollY();
				icicle.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
		icicle.putString("TrackInfoTitle", mTrackInfoTitle);
		icicle.putString("TrackInfoAlbum", mTrackInfoAlbum);
		icicle.putString("TrackInfoArtist", mTrackInfoArtist);
		icicle.putString("TrackInfoYear", mTrackInfoYear);
		icicle.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		icicle.putString("TrackInfoDescription", mTrackInfoDescription);
		icicle.putBoolean("StartProgressWhenActionReady", mProgressMode);
		icicle.putBoolean("NeedRefreshAction", mNeedRefreshAction);
		icicle.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
		icicle.putString("StatusText", mStatusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mPlayerType = PodcastPreferences.getPlayerType(this);
		if (!mAudioServiceBound && !mServiceBinding) {
			mServiceBinding = true;
			Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
			bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
		}
		if (!mAudioCacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), mCacheServiceBinding, BIND_AUTO_CREATE);
		}

		// Set up broadcast receivers.
		if (mAudioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
			filter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null) {
				registerReceiver(mAudioServiceReceiver, filter);
			}
		}

		if (mSetRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (mSetRingtoneReceiver != null) {
				registerReceiver(mSetRingtoneReceiver, filter);
			}
		}
		if (mPlaylistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null) {
				registerReceiver(mPlaylistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Example: with mLastBadHtml holding U, a request for U returns false and a request for
	 * another URI returns true.
	 */
	private boolean isNewUrl(String requestUrl) {
		return (requestUrl != null && !requestUrl.equals(mLastBadHtml));
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mPlaylistIsExpandable && !Audio269511_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (mCacheStatusTask != null) {
			mCacheStatusTask.cancel(true);
			mCacheStatusTask = null;
		}
		if (mAudioServiceBound) {
			unbindService(mServiceConnection);
			mAudioServiceBound = false;
			mServiceBinding = false;
		}
		if (mAudioCacheServiceBound) {
			unbindService(mCacheServiceBinding);
			mAudioCacheServiceBound = false;
		}

		if (mAudioServiceReceiver != null) {
			unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}

		if (mSetRingtoneReceiver != null) {
			unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}
		if (mPlaylistManagerReceiver != null) {
			unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}
		mTrackTitleView = null;
		mSeekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int primaryColor) {
		if (color != -1) {
			mToolbarSwatchColor = color;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(mToolbarSwatchColor);
			}
		}
		applyColors(primaryColor);
	}

	/**
	 * -1 takes the primary color from the toolbar theme's text color; any other value is used as
	 * the primary color, and buttons, labels and indicators are tinted to match.
	 */
	private void applyColors(int swatchColor) {
		if (swatchColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				mPrimaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			mPrimaryColor = swatchColor;
		}
		// The secondary color is derived from the primary color when a toolbar theme is set.
		mSecondaryColor = mPrimaryColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			mSecondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), mPrimaryColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(mPrimaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(mPrimaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(mPrimaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(mPrimaryColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(mPrimaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(mPrimaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(mSecondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(mSecondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(mPrimaryColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Refuses when external storage is not mounted, for live streams, and for ringtones on a
	 * device without phone service; otherwise hands the item, the playlist folder and the type to
	 * SetRingtoneService.
	 */
	private void setSoundFromItem(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (mPlaylist != null) {
				AudioItem item = (mPlaylist.isValidIndex(position) ? mPlaylist.getItem(position) : null);
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName( type )), Toast.LENGTH_LONG).show();
					} else if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Audio269511.this, SetRingtoneService.class);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value;
	 * setSoundFromItem passes only those three.
	 */
	private String getSoundTypeName( int type )
	{
		String name;
		switch ( type )
		{
		case RingtoneManager.TYPE_RINGTONE:
				name = getString( R.string.ringtone );
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
				name = getString( R.string.notification_sound );
			break;
		case RingtoneManager.TYPE_ALARM:
				name = getString( R.string.alarm_sound );
			break;
		default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}

		return name;
	}

	/**
	 * Looks the title view up lazily, so nulling mTrackTitleView forces a fresh lookup on the next
	 * call.
	 */
	private void setStatusText(String message) {
		mStatusText = message;
		if (mTrackTitleView == null) {
			mTrackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (mTrackTitleView != null) {
			mTrackTitleView.setText(message);
		}
	}

	private void setTimeTotal(String s) {
		if (mTimeTotalView == null) {
			mTimeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (mTimeTotalView != null) {
			mTimeTotalView.setText(s);
		}
	}

	/**
	 * Ignores every broadcast while the service is playing a different playlist, so another
	 * screen's playback does not overwrite these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
					intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					// valueOf throws for an unknown or missing state name, so the service must
					// send one of the PlaybackState names.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState) {

					case Preparing:
									if (mAudioService != null)
										setStatusText(mAudioService.getNowPlayingText());

									updateControls( true );
									if (mBlinkTimer != null && mTimeCurrentView != null) {
										mBlinkTimer.stop();
										mTimeCurrentView.setVisibility(View.VISIBLE);
									}
									if (mSeekBar != null) {
										mSeekBar.setProgress(0);
									}
									setTimeCurrent( "0:00" );
			                        break;

				// Stopped resets the seek bar and time, shows play, stops blinking, and blanks the
				// status unless it already reads no_track.
				case Stopped:
                                    if (mSeekBar == null) {
										mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                                    }
									if (mSeekBar != null) {
										mSeekBar.setProgress(0);
									}
									setTimeCurrent("0:00");
									updateControls(false);
									if (mBlinkTimer != null && mTimeCurrentView != null) {
										mBlinkTimer.stop();
										mTimeCurrentView.setVisibility(View.VISIBLE);
									}
                                    if (mStatusText != null &&
											!mStatusText.equals(getString(R.string.no_track))) {
										setStatusText("");
									}

									break;

				case Playing:
									updateSeekBar();
									updateControls( true );
									if (mBlinkTimer != null && mTimeCurrentView != null) {
										mBlinkTimer.stop();
										mTimeCurrentView.setVisibility(View.VISIBLE);
									}

									break;

					case Paused:
									updateControls( false );
									if (mBlinkTimer != null) {
										mBlinkTimer.start();
									}

									break;

					default:
									break;
							}
					// The rows are redrawn after every state change so their playing and paused
					// markers follow the service.
					RecyclerView.Adapter a = mPlaylistRecycler.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
					if (mSeekBar != null) {
						int seekPosition =
								intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
						mSeekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormatter.format(seekPosition));
					}
				} else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra(
							"com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track; non-empty text is blanked while the service is
					// stopped, unless the status already reads no_track.
					if (text != null && text.length() != 0) {
						if (mAudioService != null
								&& mAudioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}
					setStatusText( text );

				} else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
					String message =
							intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
					if (message != null) {
						setStatusText(message);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED adopt the manager's playlist, reapply the persisted modes, sync it
		 * with the service and redraw; LOADED also saves it, EXPANDED stops the spinner,
		 * NOT_LOADED falls back to expanding, and an ERROR broadcast with ERROR_EXPANDING stops
		 * the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// rebuild is true when the service is bound and either has no playlist or has one
				// with the same tracks as the old mPlaylist; example: a service playing another
				// playlist gives false, so it is not switched over.
				boolean rebuild = !(mAudioService == null || mAudioService.getPlaylist() != null
						&& !mAudioService.getPlaylist().isSameAs(mPlaylist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist playlist = Audio269511_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					mPlaylist = playlist;
					mPlaylist.repeatMode = repeat;
					mPlaylist.shuffleMode = shuffle;
					syncPlaylistState(mPlaylist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (rebuild) {
						// rebuild being true implies mAudioService is non-null here.
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startIndex = 0;
					}
					updateSeekBar();
					if (mAudioService != null && isPlayingCurrentPlaylist() &&
							mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (mBlinkTimer != null) {
							mBlinkTimer.start();
						}
					}
				}
			} else if ("com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean rebuild = !(mAudioService == null || mAudioService.getPlaylist() != null
						&& !mAudioService.getPlaylist().isSameAs(mPlaylist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist playlist = Audio269511_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					mPlaylist = playlist;
					mPlaylist.repeatMode = repeat;
					mPlaylist.shuffleMode = shuffle;
					syncPlaylistState(mPlaylist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (rebuild) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra(
						"com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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
	 * Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)"; a
	 * remote item appends a space and its URI; an item without a title falls back to its URI. The
	 * result is always wrapped in the listening_to string.
	 */
	private String getListeningToText(AudioItem item) {
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean needArtist = false;
				boolean needAlbum = false;
				boolean needYear = false;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				if (artist != null && artist.length() > 0) {
					needArtist = true;
				}
				if (album != null && album.length() > 0) {
					needAlbum = true;
				}
				if (year != null && year.length() > 0) {
					needYear = true;
				}
				if (needArtist || needAlbum || needYear) {
					message = title + " (";
					if (needArtist) {
						message += artist;
						if (needAlbum) {
							message += ", " + album;
						}
						if (needYear) {
							message += ", " + year;
						}
					} else if (needAlbum) {
						message += album;
						if (needYear) {
							message += ", " + year;
						}
					} else if (needYear) {
						message += year;
					}
					message += ")";
				} else {
					message = title;
				}
				if (item.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.uri;
				}
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					message = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
		// passes.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private boolean isVoiceCapable() {
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as voice capable; only PHONE_TYPE_NONE rules calls
		// out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Records the pending request, then asks; yes opens the system write-settings screen for this
	 * package and waits in onActivityResult, while no or cancel clears the pending state.
	 */
	private void requestWriteSettingsPermission(final int type, final int position) {
		mPendingPermissionRequest = type;
		mPendingPermissionPosition = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
								startActivityForResult(intent, REQUEST_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								mPendingPermissionRequest = -1;
								mPendingPermissionPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mPendingPermissionRequest = -1;
						mPendingPermissionPosition = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SETTINGS) {
			if (canWriteSettings()) {
				if (mPendingPermissionRequest != -1 && mPendingPermissionPosition != -1) {
					requestStoragePermission(mPendingPermissionRequest, mPendingPermissionPosition);
				}
			} else {
				mPendingPermissionRequest = -1;
				mPendingPermissionPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One listener receives both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Already granted: the sound is set at once and the pending state cleared. Not granted: either
	 * a rationale dialog comes first or the system prompt is shown directly, with the type as
	 * request code so onRequestPermissionsResult can tell the three sound kinds apart.
	 */
	private void requestStoragePermission(final int type, final int position) {
		mPendingPermissionRequest = type;
		mPendingPermissionPosition = position;
		if (ContextCompat.checkSelfPermission(Audio269511.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio269511.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio269511.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												mPendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										mPendingPermissionRequest = -1;
										mPendingPermissionPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								mPendingPermissionRequest = -1;
								mPendingPermissionPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audio269511.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			switch (type) {
				case 1:
					setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			mPendingPermissionRequest = -1;
			mPendingPermissionPosition = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(mPendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(mPendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(mPendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		mPendingPermissionRequest = -1;
		mPendingPermissionPosition = -1;
	}

	/**
	 * The adapter's item is used to check the position, and the play intent carries the position
	 * as TRACK_INDEX. Nulling mTrackTitleView makes the next updateSeekBar reload the now-playing
	 * text; an unbound service is bound with the same intent.
	 */
	private void playTrack(int position) {
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(position);
		}
		PlaylistAdapter a = (PlaylistAdapter) mPlaylistRecycler.getAdapter();
		AudioItem item = (a != null ? a.getItem(position) : null);
		if (item != null && mAudioService != null) {
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.startIndex = 0;
			mAudioService.setAutoPlay(false);

			Intent startIntent = new Intent(mAudioService.getPlayAction(), null,
					this, mAudioService.getClass());
			startIntent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", position);
			startService(startIntent);
			mTrackTitleView = null;
			if (!mAudioServiceBound) {
				mServiceBinding = true;
				bindService(startIntent, mServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Enables seeking only while the service holds our playlist. The bar's maximum is the track
	 * duration, positions and durations of -1 show as 0:00, the one-second updater starts while
	 * playing, and only drags from the user seek.
	 */
	private void updateSeekBar() {
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (mSeekBar != null) {
			if (mAudioService != null && isPlayingCurrentPlaylist()) {
				mSeekBar.setEnabled(true);
				if (mAudioService.hasTrack()) {
					mSeekBar.setMax(mAudioService.getDuration());
					if (mTrackTitleView == null) {
						setStatusText(mAudioService.getNowPlayingText());
					}
					int position = mAudioService.getPosition();
					if (position != -1) {
						mSeekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						mSeekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					int duration = mAudioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					} else {
						setTimeTotal("0:00");
					}
					if (mAudioService.isPlaying()) {
						mSeekBar.postDelayed(mSeekUpdater, 1000);
					}
				} else {
					mSeekBar.setProgress(0);
				}
				mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
						if (fromUser && mAudioService != null) {
							if (isPlayingCurrentPlaylist()) {
								mAudioService.seekTo(progress);
							}
							setTimeCurrent(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updateControls(mAudioService.isPlaying());
			} else {
				mSeekBar.setEnabled(false);
			}
		}
	}

	private void setTimeCurrent(String s) {
		if (mTimeCurrentView == null) {
			mTimeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (mTimeCurrentView != null) {
			mTimeCurrentView.setText(s);
		}
	}

	/**
	 * Reusing one Toast makes rapid messages replace each other instead of queueing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (mToast != null) {
				mToast.setText(message);
				mToast.show();
			}
		}
	}

	/**
	 * When the service holds another instance with the same tracks, the loaded playlist is pointed
	 * at the service's current track and takes its playback state before being handed to the
	 * service. When the tracks differ, it returns early and the service keeps its own playlist.
	 */
	private void syncPlaylistState(Playlist playlist) {
		if (mAudioService != null && playlist != null) {
			Playlist livePlaylist = mAudioService.getPlaylist();
			if (livePlaylist != null) {
				Playlist.prepare();
				if (!livePlaylist.isSameInstance(mPlaylist)) {
					if (!livePlaylist.isSameAs(playlist)) {
						return;
					}
					// Point the loaded playlist at the track the service is playing.
					int index = livePlaylist.getCurrentIndex();
					// The service playlist's index is trusted only if its item is the service's
					// current item; otherwise the item is searched in the loaded playlist, first
					// as an item and then by URI.
					if (index == -1 || !AudioItem.areSame(livePlaylist.getItem(index), mAudioService.getCurrentItem())) {
						AudioItem item = mAudioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = mAudioService.getPlaybackState();
			}
			mAudioService.setPlaylist(playlist);
			mAudioService.startIndex = 0;
		}
	}

	/**
	 * The playlist is handed over through the manager's static slot before the SAVE intent starts,
	 * since the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.action.SAVE",
				null, this, Audio269511_PlaylistManager.class);
		intent.putExtra( "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269511_playlist.json" );
		Audio269511_PlaylistManager.setCurrentPlaylist( mPlaylist );
		startService( intent );
	}

	/**
	 * Publishes an empty template with the playlist id, modes and class name, then passes the
	 * resource array ids so the manager can fill it, and asks it to save the result into the same
	 * file that loadPlaylist reads.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio269511_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio269511/playlist_752433_544913_269511";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio269511_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269511_track_files);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269511_track_titles);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269511_track_descriptions);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269511_track_types);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269511_playlist.json");
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * True only with a bound service whose playlist has the same tracks as ours, per isSameAs;
	 * many UI updates are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (mAudioService != null && this.mPlaylist != null &&
				mPlaylist.isSameAs(mAudioService.getPlaylist()));
	}

	/**
	 * Reads the persisted mode, defaulting to SEQUENTIAL; the playlist, service and hard default
	 * are consulted only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode value = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			value = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (value == null) {
			if (mPlaylist != null) {
				value = mPlaylist.shuffleMode;
			} else if (mAudioService != null) {
				value = mAudioService.getShuffleMode();
			} else {
				value = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return value;
	}

	/**
	 * Same lookup as getShuffleMode, with OFF as the stored default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode value = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			value = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
		}
		if (value == null) {
			if (mPlaylist != null) {
				value = mPlaylist.repeatMode;
			} else if (mAudioService != null) {
				value = mAudioService.getRepeatMode();
			} else {
				value = Playlist.RepeatMode.OFF;
			}
		}
		return value;
	}

	/**
	 * The first call creates the adapter with this activity as click and menu listener; later
	 * calls swap its playlist. The saved scroll row is then restored, and a pending refresh starts
	 * track 0 when the service is stopped, or paused on a different playlist.
	 */
	private void refreshPlaylistView() {
		if (mPlaylistRecycler != null) {
			if (mPlaylistRecycler.getAdapter() == null) {
				mPlaylistRecycler.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio269511));
			} else {
				PlaylistAdapter a = (PlaylistAdapter) mPlaylistRecycler.getAdapter();
				if (a != null) {
					a.setPlaylist(mPlaylist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int i = prefs.getInt(PREF_LIST_INDEX, 0);
				if (mLayoutManager != null) {
					mLayoutManager.scrollToPosition(i);
				}
			}
			if (mRefreshPending && mPlaylist != null && mAudioService != null) {
				boolean match = mPlaylist.isSameAs(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || (mAudioService.isPaused() && !match)) {
					playTrack(0);
				}
				mRefreshPending = false;
			}
		}
	}

	/**
	 * Expands the refresh item's action view; if the menu does not exist yet, the request is kept
	 * in mProgressMode for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (mRefreshActionView != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(mRefreshActionView);
			mProgressMode = false;
		} else {
			// Start it once the options menu has been created.
			mProgressMode = true;
		}
	}

	private void stopRefreshSpinner() {
		if (mRefreshActionView != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView( mRefreshActionView );
		}
		mProgressMode = false;
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase()+"_event";
	}

	/**
	 * expires is the maximum age of the saved file in milliseconds that the manager should accept.
	 */
	private void loadPlaylist(long expires) {
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269511.PlaylistManager.action.LOAD",
				null, this, Audio269511_PlaylistManager.class);
		intent.putExtra( "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269511_playlist.json" );
		intent.putExtra( "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", expires );
		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio269511_activity_title);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sParentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * MetadataFetchTask listener that forwards results to showTrackInfo and records the server
	 * response text in the parent for HTTP and bad-HTML errors.
	 */
	static final class ItemLoadListener implements MetadataFetchTask.ResultListener {

	    final Audio269511 parent;
	    final AudioItem item;

	    ItemLoadListener(final Audio269511 parent_, final AudioItem item_) {
	        this.parent = parent_;
	        this.item = item_;
	    }

	    @Override
	    public final void onResult(AudioResult track) {
	        parent.showTrackInfo(item, track);
	    }

	    @Override
	    public final void onError(String html, int error) {
	        switch (error) {
	        case MetadataFetchTask.ERROR_HTTP:
	        case MetadataFetchTask.ERROR_BAD_HTML:
	            // The server's page is stored in mLastBadHtml.
	            parent.mLastBadHtml = html;
	            break;
	        default:
	            break;
	        }
	    }

	}

	/**
	 * Fills the track-info fields from the item alone, with no fetched metadata, and shows the
	 * dialog; unlike showTrackInfo it calls the dialog methods directly instead of posting them.
	 */
	static final class ShowItemRunnable implements Runnable {

	    final Audio269511 parent;
	    final AudioItem item;

	    ShowItemRunnable(final Audio269511 parent_, final AudioItem item_) {
	        this.parent = parent_;
	        this.item = item_;
	    }

	    @Override
	    public final void run() {
	        parent.removeDialog(DIALOG_GETTING_TRACK_INFO);
	        parent.mTrackInfoTask = null;
	        parent.mGettingTrackInfoItem = null;
	        parent.mTrackInfoTitle = item.title;
	        parent.mTrackInfoArtist = "";
	        parent.mTrackInfoAlbum = "";
	        parent.mTrackInfoYear = "";
	        parent.mTrackInfoShoutcast = "";
	        parent.mTrackInfoDescription = item.description;
	        parent.mTrackInfoScrollY = 0;
	        parent.showingTrackInfo = true;
	        parent.showDialog(DIALOG_TRACK_INFO);
	    }

	}

	/**
	 * Fills the parent's track-info fields and shows dialog 2. A null AudioResult leaves the artist,
	 * album and year blank.
	 */
	static final class TrackInfoCallback implements TrackInfoListener {

	    final Audio269511 parent;
	    final AudioItem item;

	    TrackInfoCallback(final Audio269511 parent_, final AudioItem item_) {
	        this.parent = parent_;
	        this.item = item_;
	    }

	    @Override
	    public final void onTrackInfo(AudioResult track_info) {
	        parent.removeDialog(DIALOG_GETTING_TRACK_INFO);
	        parent.mTrackInfoTask = null;
	        parent.mTrackInfoTitle = item.title;
	        if (track_info != null) {
	            parent.mTrackInfoArtist = track_info.artist;
	            parent.mTrackInfoAlbum = track_info.album;
	            parent.mTrackInfoYear = track_info.year;
	        } else {
	            parent.mTrackInfoArtist = "";
	            parent.mTrackInfoAlbum = "";
	            parent.mTrackInfoYear = "";
	        }
	        parent.mTrackInfoShoutcast = "";
	        parent.mTrackInfoDescription = item.description;
	        parent.mTrackInfoScrollY = 0;
	        parent.showingTrackInfo = true;
	        // The pending item is cleared once the fields are prepared, before dialog 2 opens.
	        parent.mGettingTrackInfoItem = null;
	        parent.showDialog(DIALOG_TRACK_INFO);
	    }

	}
}
