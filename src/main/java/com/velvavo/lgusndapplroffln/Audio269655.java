/*
 * Shows one playlist of audio tracks with transport controls, a seek bar, time labels and a
 * per-track context menu, and drives playback through a bound AudioService. onStart binds
 * AudioService and AudioCacheService and registers three broadcast receivers; onStop saves the
 * playlist, cancels the cache reconciliation task, unbinds both services and unregisters the
 * receivers. The playlist is either built directly from resource arrays or, when those arrays need
 * expansion, loaded or expanded by Audio269655_PlaylistManager, which passes the result back
 * through its static current playlist and a broadcast; the activity then hands it to the service.
 * Shuffle and repeat modes are stored in shared preferences and copied onto both the local and the
 * service playlist. Ringtone, notification and alarm actions run through a write-settings request
 * and then a storage permission request before SetRingtoneService is started.
 */
package com.velvavo.lgusndapplroffln;

import android.Manifest.permission;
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

import com.velvavo.lgusndapplroffln.AudioService.PlaybackState;
import com.velvavo.lgusndapplroffln.CacheItem.CacheState;
import com.velvavo.lgusndapplroffln.Playlist.AdvanceReason;
import com.velvavo.lgusndapplroffln.Playlist.PlaylistExpander;
import com.velvavo.lgusndapplroffln.Playlist.PlaylistSource;
import com.velvavo.lgusndapplroffln.Playlist.RepeatMode;
import com.velvavo.lgusndapplroffln.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * row-context-menu listener for the PlaylistAdapter it creates in refreshPlaylistAdapter.
 */
public class Audio269655 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The activity's list of tracks; null until built in onCreate or delivered by the playlist
	 * manager, and replaced by the service's instance when onServiceConnected finds the two are
	 * the same list, so both then share one current index.
	 */
	private Playlist playlist;

	/**
	 * Set only in onServiceConnected and cleared only in onDestroy; binding is asynchronous, so
	 * every use checks for null first.
	 */
	private AudioService audioService;
	private SeekBar seekbar;
	private TextView trackTitle;
	private TextView currentTime;
	private TextView totalTime;
	/**
	 * Last text put in the track title view; kept in instance state so onCreate can show it before
	 * the service reconnects, and compared with the "no track" string to decide whether a stop
	 * blanks the title.
	 */
	private String statusText;

	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and the share actions use it for
	 * the app name when there is nothing else to describe.
	 */
	int appLabelRes = -1;
	/**
	 * Request code and track index of a sound request waiting on a permission dialog or the system
	 * settings screen; -1 in both means nothing is pending, and every dialog outcome other than
	 * going ahead resets both.
	 */
	private int pendingRequestA = -1;
	private int pendingRequestB = -1;
	/**
	 * One Toast reused by showToast, so repeated shuffle or repeat toggles replace the text on
	 * screen instead of queuing one toast per tap.
	 */
	private Toast toast = null;
	/**
	 * Colour for controls in their "on" state; applyToolbarTheme replaces the initial value from
	 * the theme or the toolbar swatch.
	 */
	private int defaultIconColor = -536870913;
	/**
	 * Colour for the shuffle and repeat icons in their "off" state, derived in applyToolbarTheme
	 * from the theme's secondary text colour.
	 */
	private int iconTintColor = -536870913;

	/**
	 * serviceBound becomes true in onServiceConnected; serviceBindRequested is set before
	 * bindService so onStart does not issue a second bind while the first is still pending. onStop
	 * resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Receives the AudioService once bound and reconciles the activity's playlist with the one the
	 * service already holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is expected to be a ServiceBinder whose serviceRef refers to the
			// AudioService itself; any other binder type fails this cast.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Refreshed right after binding so the seek bar, times and play/pause buttons show the
			// service's current track rather than defaults.
			updateSeekBar();

			// A paused service is shown by blinking the current time label until playback resumes
			// or stops.
			if (audioService.getPlaybackState() == PlaybackState.Paused)
			{
				if (blinkHelper != null) blinkHelper.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no list, or an empty one, in the service, the activity's list is handed
				// over with autoplay off, so merely binding never starts playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// Adopting the service's instance keeps one shared current index and playback
					// state; the adapter is pointed at the same instance so row highlighting
					// follows the service.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}
				// Playback requested before the service was available is started now at the first
				// track, and the request is then dropped.
				if (expandPending)
				{
					playTrackAt(0);
					expandPending = false;
				}
			}

			// Indicators are redrawn from the stored modes after binding so they match what the
			// service will use.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		};

		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		};
	};


	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * Receives the AudioCacheService and starts a background pass that aligns each playlist item's
	 * cache state with the cache just selected.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// The cache must be selected before PlaylistLoadTask runs, since that task reads and
			// writes entries of the selected cache.
			cacheService.selectCache(CACHE_KEY);
			// Bring the cache states of the playlist's items in line with the selected cache
			playlistLoadTask = new PlaylistLoadTask();
			// The task reads the activity's playlist and services through this reference, so it
			// has to be set before execute.
			playlistLoadTask.activity = Audio269655.this;
			playlistLoadTask.execute();
		};

		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			seekBarCallbackService = null;
		};
	};

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and dropped in onStop so a pass never outlives the bound services it reads.
	 */
	private PlaylistLoadTask playlistLoadTask;


	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, saved only while the dialog is showing, restored after
	 * layout in onPrepareDialog, and reset to 0 whenever new info arrives.
	 */
	int trackInfoScrollY;

	/**
	 * Text for the track info dialog; a null or empty field hides that section's heading, line and
	 * text instead of showing a blank row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched; non-null while a fetch is pending, saved as a parcelable
	 * so a recreated activity knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Value that hasNewTrackInfoHtml compares with a live stream's URL to skip a fetch; set from
	 * the html argument of an HTTP or bad-HTML error, and volatile so a write from a listener
	 * callback is seen by other threads.
	 */
	volatile String lastBadHtml;

	private static boolean sFirstRun = true;
	/**
	 * Static, so one helper serves every instance when isParentReachable is asked.
	 */
	private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();

	/**
	 * True when the track arrays need expansion by the playlist manager; it selects loading
	 * instead of building in onCreate, keeps the refresh action, saves the list in onStop and
	 * reloads it in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when playback should start on the first track as soon as the playlist and service are
	 * both ready; cleared once that play is issued.
	 */
	private boolean expandPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Display rotation read in onCreate; stays -1 when no display is available.
	 */
	private int rotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item, or null while the options menu does not exist or the item was
	 * removed; showRefreshProgress falls back to progressRefreshing when it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True while refresh progress is wanted but could not yet be shown; onCreateOptionsMenu shows
	 * it once the item exists, and it is saved across recreation.
	 */
	private boolean progressRefreshing;
	/**
	 * Keeps the refresh item in the options menu; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is on screen; cleared by its OK button or cancel so a
	 * recreated activity does not reopen it.
	 */
	boolean showingTrackInfo;

	/**
	 * Name of the cache selected in AudioCacheService for this activity, so its cache entries stay
	 * apart from other lists.
	 */
	private static final String CACHE_KEY = "Audio269655_cache.dat";

	/**
	 * Used both as permission request codes and as pendingRequestA values; REQUEST_WRITE_SETTINGS
	 * is a separate activity result code for the system settings screen.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for showDialog; the first is the filled info dialog, the second an indeterminate
	 * progress dialog shown while info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Context menu group ids select the action, while each item's id carries the playlist index of
	 * the row it was opened on.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_SAVE_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY_FROM_CACHE = 14;
	private static final int GROUP_PLAY_OR_DOWNLOAD = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_PROGRESS = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * Each flag gates both adding an entry to the row context menu and acting on it when chosen.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Flips on every blink tick; the runnable applies the current value and then inverts it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks touch
	 * views and dialogs on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Blinks the current time label while playback is paused; started on pause and stopped on
	 * preparing, playing, stopped and in onDestroy.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		public void run()
		{
			if (currentTime != null)
			{
				// With blinkVisible false the label is hidden and the flag becomes true, so the
				// next tick shows it again: hidden, shown, hidden, and so on.
				if (blinkVisible)
				{
					currentTime.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTime.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});


	/**
	 * Polls the service position once a second while it plays; it reschedules itself only while
	 * isPlaying is true, so the loop ends by itself when playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekbar != null)
				{
					int progressPosition = audioService.getPosition();
					// -1 means the service has no position; the bar still receives -1 and the
					// label falls back to 0:00.
					if (progressPosition != -1)
					{
						seekbar.setProgress(progressPosition);
						setCurrentTimeText(TimeFormatter.format(progressPosition));

					}
					else
					{
						seekbar.setProgress(progressPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Posting on the seek bar ties the next tick to that view.
						seekbar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private CacheSession seekBarCallbackService;

	/**
	 * Used to gate every command and broadcast that concerns the service's current track; false
	 * whenever the service or the playlist is missing.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// Return true if the service is currently playing this activity's playlist.

		boolean playingPlaylist = false;

		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			playingPlaylist = playlist.isSameAs(servicePlaylist);
		}

		return playingPlaylist;
	}

	/**
	 * Selects the row in the local playlist, hands the list to the service and sends a play
	 * command carrying the index; nothing is sent when the adapter has no item at that position or
	 * the service is not yet connected.
	 */
	private void playTrackAt(final int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		// The item is taken from the adapter, which can lag the playlist until
		// refreshPlaylistAdapter has run.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			// Autoplay is turned off because the explicit play command below starts the track at
			// the given index.
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio269655.this, audioService.getClass());
			playIntent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", position);
			startService(playIntent);

			// updateSeekBar sets the title only while trackTitle is null, so clearing it makes the
			// next update show the service's new now-playing text.
			trackTitle = null; // force update of track title

			// Binding with the same play intent lets onServiceConnected refresh the seek bar; when
			// already bound the refresh happens here instead.
			if (!serviceBound)
			{
				// Bind so that we can get notified when the track stops streaming or playing
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Before Android 6.0 (API 23) apps cannot be denied write access to system settings at
	 * runtime, so the check only applies from that version on.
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

	/**
	 * Records the pending sound request and asks the user before opening the system screen that
	 * grants write access to settings; the answer returns through onActivityResult with
	 * REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int requestA, final int requestB)
	{
		pendingRequestA = requestA;
		pendingRequestB = requestB;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestA = -1;
						pendingRequestB = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opening the screen for this package lets the user toggle the grant for
						// this app directly.
						intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					default:
					{
						pendingRequestA = -1;
						pendingRequestB = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestA = -1;
				pendingRequestB = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * The same listener handles both buttons; it tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Second step of the sound chain: write access to external storage. Already granted means
	 * setting the sound now; otherwise the request goes to the system, preceded by an explanation
	 * dialog when Android asks for one, and onRequestPermissionsResult continues with the same
	 * request code.
	 */
	private void requestStoragePermissionAndSave(final int requestCode, final int trackIndex)
	{
		pendingRequestA = requestCode;
		pendingRequestB = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio269655.this, permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// Android reports that a rationale should be shown after the user has denied the
			// permission before; the request is then only made if the user agrees in the dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio269655.this,
				permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestA = -1;
								pendingRequestB = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								// pendingRequestA still holds requestCode here unless the dialog
								// was dismissed, so the result maps back to the same sound type.
								ActivityCompat.requestPermissions(Audio269655.this,
									new String[] { permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestA);
								break;
							}
							default:
							{
								pendingRequestA = -1;
								pendingRequestB = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestA = -1;
						pendingRequestB = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio269655.this,
					new String[] { permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				// Each request code maps to one RingtoneManager type; pending values are cleared
				// afterwards because nothing more is waiting.
				case REQUEST_SET_RINGTONE:
				{
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_SET_NOTIFICATION_SOUND:
				{
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_SET_ALARM_SOUND:
				{
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			pendingRequestA = -1;
			pendingRequestB = -1;
		}
	}

	/**
	 * Maps the request code back to a sound type and takes the track index from pendingRequestB;
	 * an empty grant array, as after an interrupted request, counts as denied. Pending values are
	 * cleared in every case, including codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_SET_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtoneOrSound(pendingRequestB, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_SET_NOTIFICATION_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtoneOrSound(pendingRequestB, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_SET_ALARM_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtoneOrSound(pendingRequestB, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestA = -1;
		pendingRequestB = -1;
	}

	/**
	 * Checks storage, playlist, index, live stream and, for ringtones, phone service, then hands
	 * the item, the playlist folder and the type to SetRingtoneService, which does the file work;
	 * each failed check shows its own toast.
	 */
	private void setAsRingtoneOrSound(int listIndex, int type)
	{
		String extStorageState = Environment.getExternalStorageState();
		// Only the MEDIA_MOUNTED state counts as writable; a read-only or absent card leads to the
		// no-storage message.
		boolean sdCardWritable = Environment.MEDIA_MOUNTED.equals(extStorageState);
		if (sdCardWritable)
		{
			Playlist currentPlaylist = playlist;
			if (currentPlaylist != null)
			{
				// An out-of-range index leads to the error toast below instead of calling getItem.
				AudioItem selectedItem = currentPlaylist.isValidIndex(listIndex) ? currentPlaylist.getItem(listIndex) : null;
				if (selectedItem != null)
				{
					// A live stream has no file to copy, so it cannot become a sound.
					if (selectedItem.type.isLive())
					{
						// Clip is a live stream; show error message and return
						String soundType = getSoundTypeName(type);
						String liveError = getString(R.string.unable_to_set_live_stream, soundType);
						Toast.makeText(Audio269655.this, liveError, Toast.LENGTH_LONG).show();
					}
					else
					{
						// A device without telephony can still set notification and alarm sounds,
						// only the ringtone is refused.
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
						{
							// Error -- cannot set ringtone without phone service
							Toast.makeText(Audio269655.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// Start service to set ringtone from audio clip
							Intent setFileAsSound = new Intent(Audio269655.this, SetRingtoneService.class);
							setFileAsSound.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", selectedItem);
							setFileAsSound.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							setFileAsSound.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setFileAsSound);
						}
					}
				}
				else
				{
					// Error -- cannot get selected audio clip
					Toast.makeText(Audio269655.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// There is no playlist to reference
				Toast.makeText(Audio269655.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Cannot write to external storage; show error message and return
			String soundType = getSoundTypeName(type);
			String noSD = getString(R.string.unable_to_set_no_external_storage, soundType);
			Toast.makeText(Audio269655.this, noSD, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returning from the write-settings screen: the grant is read through canWriteSettings rather
	 * than from resultCode, and on success the chain moves on to the storage step with the saved
	 * request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// If permission to modify system settings has been granted, request
		// storage permission too if necessary
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			boolean canWriteSettings = canWriteSettings();
			if (canWriteSettings)
			{
				// Both values must still be set; a dialog dismissed in the meantime leaves nothing
				// to continue.
				if (pendingRequestA != -1 && pendingRequestB != -1)
				{
					requestStoragePermissionAndSave(pendingRequestA, pendingRequestB);
				}
			}
			else
			{
				// Permission not granted; clear pending requests.
				pendingRequestA = -1;
				pendingRequestB = -1;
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
	 * Dispatches transport and indicator taps by view id; play, pause and stop go to the service
	 * as intents, while previous and next only move the local selection when the service is not
	 * playing this list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			Intent command;
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service always receives the activity's list before play, so play starts
					// this list even if the service held another one.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					command = new Intent(audioService.getPlayAction(), null, Audio269655.this, audioService.getClass());
					// Starts at the playlist's remembered index; with no playlist, index 0 is
					// sent.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					command.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", trackIndex);
					command.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					startService(command);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					command = new Intent(audioService.getPauseAction(), null, Audio269655.this, audioService.getClass());
					startService(command);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					command = new Intent(audioService.getStopAction(), null, Audio269655.this, audioService.getClass());
					startService(command);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list it decides the previous track; otherwise only
				// the highlighted row moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist())
				{
					command = new Intent(audioService.getPreviousAction(), null, Audio269655.this, audioService.getClass());
					startService(command);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Audio269655.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// Same split as previous: the service advances its own list, or the local playlist
				// advances as a manual step.
				if (isPlayingCurrentPlaylist())
				{
					command = new Intent(audioService.getNextAction(), null, Audio269655.this, audioService.getClass());
					startService(command);
				}
				else if (playlist != null)
				{
					playlist.advance(AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Audio269655.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL is treated as on, so a tap turns shuffle off.
				ShuffleMode mode = getShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its toast.
				RepeatMode mode = getRepeatMode();
				switch(mode)
				{
					case OFF:
					{
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 Reset the saved playback position of the given track to 0. If the track is the one
	 loaded in the service, playback is also moved back to the start.
	 */
	private void resetProgress(int trackIndex)
	{
		boolean playlistUpdated = false;
		// When the service plays this list the service position is also moved to 0; seekTo acts on
		// whatever track the service has loaded.
		if (isPlayingCurrentPlaylist() && playlist.isValidIndex(trackIndex))
		{
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			audioService.seekTo(0);
			if (cacheService != null)
			{
				// The cache keeps saved positions keyed by the track's URI, so zeroing it there
				// resets where the track resumes.
				cacheService.setProgress(playlist.getUri(trackIndex), 0);
			}
			playlistUpdated = true;
		}
		else
		{
			// Callers check that playlist is not null; this branch reads it without a check.
			if (cacheService != null)
			{
				cacheService.setProgress(playlist.getUri(trackIndex), 0);
				playlistUpdated = true;
			}
		}

		// Rows are redrawn only when a position was actually reset, since they can show saved
		// progress.
		if (playlistUpdated)
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The item id carries the playlist index set in onCreateItemContextMenu and the group id picks
	 * the action; an id of -1 or an unknown group goes to the superclass. Every known group
	 * reports handled, even when its checks skip the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;

		int contextIndex = item.getItemId();
		if (contextIndex != -1)
		{
			// Context index is an index into the playlist
			switch(item.getGroupId())
			{
				case GROUP_RINGTONE:
				{
					if (showRingtoneOption)
					{
						// Write access to settings is requested first; storage permission follows
						// once it is granted.
						if (canWriteSettings())
						{
							requestStoragePermissionAndSave(REQUEST_SET_RINGTONE, contextIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, contextIndex);
						}
					}
					handled = true;
					break;
				}
				case GROUP_NOTIFICATION_SOUND:
				{
					if (showNotificationOption)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSave(REQUEST_SET_NOTIFICATION_SOUND, contextIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, contextIndex);
						}
					}
					handled = true;
					break;
				}
				case GROUP_ALARM_SOUND:
				{
					if (showAlarmOption)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSave(REQUEST_SET_ALARM_SOUND, contextIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, contextIndex);
						}
					}
					handled = true;
					break;
				}
				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// fetch for trackInfoItem.
				case GROUP_TRACK_INFO:
				{
					// Display track info dialog
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(contextIndex);
						if (audioItem != null)
						{
							audioItem.type.isLive();
							trackInfoItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					handled = true;
					break;
				}
				case GROUP_SHARE:
				{
					if (showShareOption)
					{
						String shareText = "";
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(contextIndex);
							if (trackItem != null)
							{
								// When the built text is empty, the share text names the app
								// instead.
								shareText = buildNowPlayingText(trackItem);
								if (shareText.length() == 0)
								{
									String podcastName = AppInfo.getAppName(Audio269655.this, appLabelRes);
									shareText = getString(R.string.listening_to, podcastName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								// Error -- cannot get selected audio clip
								Toast.makeText(Audio269655.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							// There is no playlist to reference
							Toast.makeText(Audio269655.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) startActivity(intent);
					}
					handled = true;
					break;
				}
				// Only remote, non-live tracks can be downloaded. A bound cache service is called
				// directly; otherwise a DOWNLOAD intent with the URI and AUTOPLAY true starts
				// AudioCacheService.
				case GROUP_DOWNLOAD_AND_PLAY:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(contextIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true);
							}
							else
							{
								Intent downloadIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				}
				// Same as download and play, but the fallback intent sends AUTOPLAY false.
				case GROUP_SAVE_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(contextIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, false);
							}
							else
							{
								Intent downloadIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					handled = true;
					break;
				}
				// Cancelling needs the bound cache service; there is no intent fallback here.
				case GROUP_CANCEL_DOWNLOAD:
				{
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(contextIndex);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				}
				// Both play groups play through playTrackAt; any download the service needs
				// happens on its side.
				case GROUP_PLAY_FROM_CACHE:
				{
					playTrackAt(contextIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}
				case GROUP_PLAY_OR_DOWNLOAD:
				{
					playTrackAt(contextIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}
				// Pause and stop act on the service's current track, not on the row the menu was
				// opened for; the index only has to be valid in this playlist.
				case GROUP_PAUSE:
				{
					if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isValidIndex(contextIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio269655.this, audioService.getClass());
						startService(pauseIntent);
					}
					handled = true;
					break;
				}
				case GROUP_STOP:
				{
					if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isValidIndex(contextIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio269655.this, audioService.getClass());
						startService(stopIntent);
					}
					handled = true;
					break;
				}
				case GROUP_RESET_PROGRESS:
				{
					if (audioService != null && playlist != null)
					{
						resetProgress(contextIndex);
					}
					handled = true;
					break;
				}
				// Deletes the cached file for the track, directly or through a DELETE intent when
				// the cache service is not bound.
				case GROUP_DELETE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(contextIndex);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent delete = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								delete.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri);
								startService(delete);
							}
						}
					}
					handled = true;
					break;
				}
				default:
				{
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Sets up the controls and list, restores dialog and refresh state, then builds, loads or
	 * waits for the playlist depending on the track arrays and on whether the manager is already
	 * loading.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setToolbarTitle(R.string.Audio269655_activity_title);

		// Inflate the music controls into their placeholder
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking a
			// new one.
			musicControls.setInflatedId(-1);
			if (musicControls.inflate() == null)
			{
				// Error inflating -- hide the placeholder
				musicControls.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not cached; later lookups in updatePlayPauseButtons
		// reuse them.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list is assumed to be present in R.layout.audio_main; onCreate does not check for
		// null here.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelRes == -1)
		{
			appLabelRes = AppInfo.getLabelResource(this);
		}

		boolean gettingTrackInfo = false;

		// Restore saved instance state
		if (savedInstanceState != null)
		{
			// These keys must match those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch or a visible dialog both count as getting track info, which changes
			// the max age passed to loadPlaylist below.
			gettingTrackInfo = trackInfoItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Shows the saved title at once, before the service reconnects and updates it.
			if (statusText != null) setupTrackTitle(statusText);

			progressRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		expandPending = false;
		// A load already running in the manager is left to finish; its broadcast delivers the
		// playlist.
		if (!Audio269655_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio269655_track_types, R.array.Audio269655_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours; when track info was being shown or fetched the load
				// passes 0 as the max age instead.
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The same id is used in expandPlaylist, so a built and an expanded list for this
				// activity carry one id.
				builder.id = "Audio269655/playlist_752433_544913_269655";
				builder = builder.addTracks(this, R.array.Audio269655_track_files, R.array.Audio269655_track_titles,
					R.array.Audio269655_track_descriptions, R.array.Audio269655_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();

				// Creates the adapter for the built list; the service receives the list later, in
				// onServiceConnected.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start during a manager load the expandable state is recomputed; after
				// recreation the saved values are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio269655_track_types, R.array.Audio269655_track_files);
			}

			// The menu may not exist yet, so showRefreshProgress may only record the request.
			if (Audio269655_PlaylistManager.isExpanding(this))
			{
				// Expansion is still running -- keep the progress indicator.
				showRefreshProgress();
			}
		}

		// Set volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Hardware volume keys adjust the music stream while this activity is in front.
		AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 asks for theme colours; onToolbarSwatchReady applies the swatch colours later.
		applyToolbarTheme(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio269655_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Lower-cases the activity type and adds a suffix: "Audio" becomes "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to read the saved JSON playlist; the answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent(
			"com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.action.LOAD",
			null,
			this,
			Audio269655_PlaylistManager.class);
		loadIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269655_playlist.json");
		loadIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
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
		// Uses the shared static helper with the "material" argument.
		return sParentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int mainColor, int textColor)
	{
		// -1 means no main colour was found, so the controls keep their background.
		if (mainColor != -1)
		{
			toolbarColor = mainColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(textColor);
	}

	/**
	 * Set toolbar theme. Used to set icon color that matches theme.
	 * @param textColor Use specified color as default button color if not -1; otherwise, get
	 * default color from current theme.
	 */
	private void applyToolbarTheme(int textColor)
	{
		// -1 takes the primary text colour of the toolbar theme; when that attribute does not
		// resolve, defaultIconColor keeps its previous value.
		if (textColor == -1)
		{
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				Context themeContext = ThemeUtils.getThemedContext(this, resId);
				defaultIconColor = ThemeUtils.getPrimaryTextColor(themeContext);
			}
		}
		else
		{
			defaultIconColor = textColor;
		}

		// Color for buttons in their "off" state -- this depends on the current theme
		iconTintColor = defaultIconColor;
		// The "off" colour starts as the default colour and is replaced by the theme's secondary
		// text colour, with the default passed as its fallback.
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			Context themeContext = ThemeUtils.getThemedContext(this, resId);
			iconTintColor = ThemeUtils.getSecondaryTextColor(themeContext, defaultIconColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(defaultIconColor);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(defaultIconColor);
		}

		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null)
		{
			prevIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the "off" colour; their update methods switch them to the
		// default colour when a mode is on.
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(defaultIconColor);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			// Indeterminate dialog shown while info is fetched; cancelling it cancels the task and
			// removes the dialog, so the next showDialog builds and prepares a new one.
			case DIALOG_GET_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String gettingInfoMessage = getString(R.string.getting_track_info);
				progressDialog.setMessage(gettingInfoMessage);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						}
					}
				);
				break;
			}
			// The info dialog's view is kept in trackInfoView for onPrepareDialog; OK and cancel
			// clear showingTrackInfo so recreation does not reopen it.
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
					)
					.create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		// Runs on each showDialog for a dialog, so the info view is refilled from the current
		// fields every time it appears.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Filled only while showingTrackInfo is true; otherwise the view keeps whatever it
			// showed before.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// A missing or empty title shows the "no title" string instead of a blank
					// line.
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
				// Artist, album, year, stream and description sections follow one rule: text
				// present shows heading, line and text; empty or null hides all three.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the dialog is laid out; scrolling
							// earlier would clamp against a view that has no height yet.
							scrollView.post(
								new Runnable() {
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO)
		{
			// Starts the fetch for trackInfoItem. Live streams use MetadataFetchTask unless their
			// URL matches lastBadHtml; other tracks read tags from an asset or a file. With no
			// item, the progress dialog is just removed.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLive())
				{
					String encodedUrl = item.uri;
					// A URL equal to lastBadHtml is not fetched again; the dialog then shows the
					// track's own title and description only.
					if (hasNewTrackInfoHtml(encodedUrl))
					{
						this.trackInfoItem = item;
						MetadataFetchTask.ResultListener handler = new MetadataFetchTask.ResultListener()
						{
							public void onError(String html, int code)
							{
							}
							// Results go through showTrackInfo, which posts all dialog work to the
							// UI handler.
							public void onResult(final AudioResult metadata)
							{
								showTrackInfo(item, metadata);
							}
							// Cancellation clears the pending item and removes the progress dialog
							// on the UI thread.
							public void onCancelled()
							{
								trackInfoItem = null;
								uiHandler.post(
									new Runnable() {
										public void run()
										{
											removeDialog(DIALOG_GET_TRACK_INFO);
										}
									}
								);
							}
						};

						MetadataFetchTask task = new MetadataFetchTask(handler);
						infoTask = task;
						task.execute(new String[] { encodedUrl });
					}
					else
					{
						// URL was previously found to return bad HTML -- show what we have without fetching again
						showTrackInfo(item, AudioResult.empty());
					}
				}
				else
				{
					this.trackInfoItem = item;
					TrackInfoListener handler = new TrackInfoListener()
					{
						public void onTrackInfo(final AudioResult metadata)
						{
							showTrackInfo(item, metadata);
						}
						public void onCancelled()
						{
							trackInfoItem = null;
							uiHandler.post(
								new Runnable() {
									public void run()
									{
										removeDialog(DIALOG_GET_TRACK_INFO);
									}
								}
							);
						}
					};

					// Asset tracks are opened through the asset manager and passed to the task as
					// a file descriptor; other tracks are passed by URI.
					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(handler);
						infoTask = assetInfoTask;
						try
						{
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is prefixed: folder "music" with uri
							// "a.mp3" opens "music/a.mp3".
							if (folder != null && !"".equals(folder))
							{
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetInfoTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the pending state is cleared and the
							// progress dialog removed so it does not stay open.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;

							if (uiHandler != null)
							{
								uiHandler.post(
									new Runnable() {
										public void run()
										{
											removeDialog(DIALOG_GET_TRACK_INFO);
										}
									}
								);
							}
						}
					}
					else
					{
						FileInfoTask fileInfoTask = new FileInfoTask(handler);
						infoTask = fileInfoTask;
						fileInfoTask.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				if (uiHandler != null)
				{
					uiHandler.post(
						new Runnable() {
							public void run()
							{
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						}
					);
				}
			}
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; after a failure recorded for URL U, a
	 * later request for U returns false and skips the fetch.
	 */
	private boolean hasNewTrackInfoHtml(String encodedUrl)
	{
		return encodedUrl != null && !encodedUrl.equals(lastBadHtml);
	}

	/**
	 * Clears the pending fetch at once, then posts the rest to the UI handler, so it can be called
	 * from task callbacks.
	 */
	void showTrackInfo(final AudioItem item, final AudioResult metadata)
	{
		// Display track info dialog with the fetched track info
		infoTask = null;
		trackInfoItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(
				new Runnable()
				{
					public void run()
					{
						removeDialog(DIALOG_GET_TRACK_INFO);
						String newline = System.getProperty("line.separator");
						// Identity comparison: only the instance returned by AudioResult.empty()
						// counts as empty; the dialog then shows the item title and a blank stream
						// section.
						if (metadata == null || metadata == AudioResult.empty())
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						else
						{
							if (metadata.getSongTitle().length() > 0)
							{
								// The song title goes on its own line below the item title,
								// separated by two line separators.
								trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
							}
							else
							{
								trackInfoTitle = item.title;
							}

							// A non-zero status reads as online; the listener counts and bitrate
							// follow, one per line.
							String status = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
							trackInfoShoutcast = status + newline +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
								getString(R.string.metadata_bitrate, metadata.bitrate);
						}
						// Stream results carry no tag data, so artist, album and year are cleared
						// and their sections hide.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";

						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						hasNewTrackInfoHtml(item.uri);
					}
				}
			);
		}
	}

	/**
	 * Reads the stored mode from the shared "AudioActivity" preferences, OFF when absent; the
	 * playlist and service fallbacks only apply when no preferences object is returned. valueOf
	 * throws IllegalArgumentException for a stored name that matches no mode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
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
					mode = RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode under the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeName);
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
					mode = ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	/**
	 * SHUFFLE tints the button with the "on" colour and keeps its drawable; SEQUENTIAL and any
	 * other mode reset the drawable and use the "off" colour.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the local and the service playlists, reshuffling each when shuffle is
	 * turned on, then redraws the indicator, stores the mode and shows the message if any; menu
	 * callers pass null to skip the toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			// The service's list gets the mode even when it is a different playlist from the
			// activity's.
			servicePlaylist.shuffleMode = mode;
			// Avoid shuffling the same list twice
			if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameAs(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call made right after reads the
				// new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the "off" colour; ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the "on" colour.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			switch (mode)
			{
				case OFF:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator, stores the
	 * mode and shows the optional message, in that order.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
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

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The toast is created once with empty text; later calls only change its text and show
			// it again.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Inflates the list menu, shows share as an action or removes it, and keeps the refresh item
	 * only for expandable playlists; progress requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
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

		if (needRefreshAction)
		{
			// Remembering the item lets showRefreshProgress and hideRefreshProgress toggle its
			// action view later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRefreshing)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		// Unbinding and receivers are handled in onStop; here the blinker and any info task are
		// stopped and the service reference dropped.
		super.onDestroy();
		blinkHelper.stop();
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;

		this.audioService = null;
	}

	/**
	 * Handles the options menu; shuffle items leave handled false so the superclass also receives
	 * them, and repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// This action always reports that there is no current track.
				Toast.makeText(Audio269655.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// Scroll position and playback state are saved before expansion replaces the
				// playlist.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.share:
			{
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					// The service's now-playing text is used unless it is empty or the "no track"
					// string; for example "Song A" becomes the listening_to text for "Song A",
					// followed by a space and the URI when the item shows its URL.
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUrl())
					{
						if (shareText.length() > 0) shareText += " ";
						shareText += audioItem.uri;
					}
				}
				else
				{
					// Without a loaded service track, the share text describes the local
					// playlist's current item, if it has one.
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						shareText = buildNowPlayingText(audioItem);
					}
				}

				// With nothing to describe, the share text falls back to a "listening to" line
				// with the app name.
				if (shareText.length() == 0)
				{
					String podcastName = AppInfo.getAppName(Audio269655.this, appLabelRes);
					shareText = getString(R.string.listening_to, podcastName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio269655.this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saved on every pause so refreshPlaylistAdapter can scroll back to the same row later.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, the playlist's playback state name and its current index
	 * in this activity's private preferences; nothing is written without a layout manager.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as with an empty list; 0 is stored instead.
			if (first == -1) first = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", first);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Done saving preferences
					editor.commit();
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens; an unknown repeat mode checks the OFF entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null)
			{
				int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleChecked = submenu.findItem(itemId);
				if (shuffleChecked != null) shuffleChecked.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int idToCheck;
				switch (repeatMode) {
					case OFF:
					{
						idToCheck = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						idToCheck = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						idToCheck = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						idToCheck = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem repeatChecked = submenu.findItem(idToCheck);
				if (repeatChecked != null) repeatChecked.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on restart: an EXPANDED status from the manager
		// starts expansion again, and SAVED reloads the saved file with a one-day max age.
		if (playlistExpandable)
		{
			AdHelper.resume();

			// Check if playlist has been expanded or saved by the manager.
			PlaylistStatus status = Audio269655_PlaylistManager.getStatus(this);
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
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag is reset in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		// Keys must match those read in onCreate; the scroll position is saved only while the
		// dialog is showing, so onCreate otherwise reads its default of 0.
		super.onSaveInstanceState(state);
		if (trackInfoItem != null) state.putParcelable("GettingTrackInfo", trackInfoItem);
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);

		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressRefreshing);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read on each start so a change made elsewhere applies.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start; onStop clears both flags after unbinding, so the next start binds
		// again.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action goes
			// with the bind intent.
			Intent startIntent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered only when null; onStop unregisters and nulls them,
		// so each start registers exactly one of each.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Runs before the bind completes; with no service reference the bar is only disabled, and
		// onServiceConnected refreshes it again.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist
		if (playlistExpandable)
		{
			// A save already in progress in the manager is not started twice.
			if (!Audio269655_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		// cancel(true) interrupts the pass; its result is then ignored in onPostExecute.
		if (playlistLoadTask != null)
		{
			playlistLoadTask.cancel(true);
			playlistLoadTask = null;
		}

		// Unbind from the audio service
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Unbind from the audio cache service
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Unregister audio service receiver
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister set ringtone receiver
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister playlist manager receiver
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next updateSeekBar and title update look them up again.
		trackTitle = null;
		seekbar = null;

		// Remove the refresh progress state
		hideRefreshProgress();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Records the text in statusText even when the view is missing, so it is still saved in
	 * instance state.
	 */
	private void setupTrackTitle(String title)
	{
		statusText = title;
		if (trackTitle == null) trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setText(title);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTime == null) currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setText(time);
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTime == null) totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setText(time);
		}
	}

	/**
	 * Looks the seek bar up on every call; it is enabled only while the service plays this
	 * playlist. The bar's maximum is the track duration in the same units as the position, the
	 * labels show formatted times, and a running track starts the one-second progressUpdater loop.
	 */
	private void updateSeekBar()
	{
		seekbar = (SeekBar)findViewById(R.id.seekbar);
		if (seekbar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekbar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekbar.setMax(audioService.getDuration());
					if (trackTitle == null) setupTrackTitle(audioService.getNowPlayingText());

					int currentPosition = audioService.getPosition();
					// -1 means no position yet: the bar and the label start at 0.
					if (currentPosition != -1)
					{
						seekbar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekbar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalDuration = audioService.getDuration();
					// -1 means the duration is unknown, shown as 0:00.
					if (totalDuration != -1)
					{
						setTotalTimeText(TimeFormatter.format(totalDuration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekbar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekbar.setProgress(0);
				}
				// Each call replaces the listener; seeking applies only to the service track of
				// this playlist, while the label follows the drag either way.
				seekbar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// fromUser skips progress changes made by code, such as the updater,
							// so those do not send the playback back to the same spot.
							if (fromUser && audioService != null)
							{
								if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					}
				);

				// A paused or stopped service shows the play button and a running one the pause
				// button.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekbar.setEnabled(false);
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playback is running on this
	 * playlist; while another list plays, play is shown.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean displayingStopInsteadOfPlay = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (displayingStopInsteadOfPlay)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (displayingStopInsteadOfPlay)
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
	 * Handles playlist manager broadcasts: a loaded or expanded list replaces the activity's list
	 * and is synchronised with the service, a missing saved list starts expansion, and an
	 * expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the playlist to the service if it has none or already plays this one
				boolean addIfMissing = !(audioService == null || (audioService.getPlaylist() != null &&
					!audioService.getPlaylist().isSameAs(playlist)));
				// addIfMissing, worked out above before playlist changes: no service gives false,
				// a service with no playlist gives true, and a service list that is not the same
				// as the current one gives false.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes its result through a static field, not through the broadcast
				// intent.
				Playlist loaded = Audio269655_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					// Stored modes override whatever modes the saved file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is saved back so the file has the stored modes and the
					// current index from the service.
					savePlaylist();

					if (addIfMissing)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// A paused service track in this playlist starts the blinking time label.
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						final PlaybackState state = audioService.getPlaybackState();
						if (state == PlaybackState.Paused)
						{
							if (blinkHelper != null) blinkHelper.start();
						}
					}
				}
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list exists, so it is built from the track arrays instead.
				expandPlaylist();
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Hand the playlist to the service if it has none or already plays this one
				boolean addIfMissing = !(audioService == null || (audioService.getPlaylist() != null &&
					!audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Audio269655_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (addIfMissing)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Progress is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Get status
				String statusName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
				// valueOf throws IllegalArgumentException for a status name that matches no
				// PlaylistStatus.
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist and shows the refresh progress.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
			"com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio269655_PlaylistManager.class
		);

		// An empty list with this activity's id and modes becomes the manager's current playlist;
		// the manager fills it from the track arrays passed by resource id and saves it to the
		// JSON file afterwards, then broadcasts PLAYLIST_EXPANDED or ERROR.
		PlaylistExpander builder = new PlaylistExpander(this);
		builder.id = "Audio269655/playlist_752433_544913_269655";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Audio269655_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269655_track_files);
		expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269655_track_titles);
		expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269655_track_descriptions);
		expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269655_track_types);
		expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269655_playlist.json");
		expandIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		showRefreshProgress();
	}

	private void savePlaylist()
	{
		// Hand our playlist to the manager and ask it to save it
		Intent saveIntent = new Intent(
			"com.velvavo.lgusndapplroffln.Audio269655.PlaylistManager.action.SAVE",
			null,
			this,
			Audio269655_PlaylistManager.class);
		saveIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269655_playlist.json");
		// The list is set on the manager before the save intent is sent, because the manager reads
		// it from this static field when it handles the intent.
		Audio269655_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Creates the adapter once, with the activity as both row listeners, and afterwards only swaps
	 * its playlist; it then scrolls to the row saved by savePlaybackState and starts any playback
	 * requested for after expansion.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269655));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// 0 when no row was saved yet, so the list starts at the top.
				int listIndex = preferences.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Start playback now if it was requested for after the playlist expands.
			if (expandPending)
			{
				if (playlist != null && audioService != null)
				{
					boolean serviceHasLoadedList = playlist.isSameAs(audioService.getPlaylist());
					// Playback starts only when the service is stopped, or paused on a different
					// list; a paused service already holding this list is left alone.
					if (audioService.isStopped() || (audioService.isPaused() && !serviceHasLoadedList))
					{
						playTrackAt(0);
					}
					expandPending = false;
				}
			}
		}
	}

	/**
	 * Carries the service's current track and playback state into a freshly loaded list, then
	 * gives that list to the service. When the service holds a list that is not the activity's
	 * instance and not the same list as the loaded one, the service is left untouched.
	 */
	private void applyLoadedPlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();

				// If the service list is not our current list, carry the service's current track
				// over into the loaded list; give up if the service list is a different playlist.
				if (!serviceList.isSameInstance(playlist))
				{
					if (!serviceList.isSameAs(loadedPlaylist))
					{
						return;
					}

					// The service's own index is kept when it still points at the service's
					// current item; otherwise the item is searched in the loaded list, first as an
					// item and then by URI.
					int indexOfLoaded = serviceList.getCurrentIndex();
					if (indexOfLoaded == -1 || !AudioItem.areSame(serviceList.getItem(indexOfLoaded), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							indexOfLoaded = loadedPlaylist.indexOf(serviceItem);
							if (indexOfLoaded == -1)
							{
								indexOfLoaded = loadedPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							indexOfLoaded = -1;
						}
					}

					// Example: service index 3 pointing at its current item gives index 3; an
					// index of -1 with that item at position 5 of the loaded list gives 5; not
					// found leaves the loaded list's index unchanged.
					if (loadedPlaylist.isValidIndex(indexOfLoaded))
					{
						loadedPlaylist.setCurrentIndex(indexOfLoaded);
					}
				}

				// The service's playback state is copied so the rows show whether its track plays
				// or is paused.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public final void onItemClick(int itemId)
	{
		// A negative id means no row, so the tap is ignored.
		if (itemId >= 0)
		{
			playTrackAt(itemId);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's item id is the row's playlist index so onContextItemSelected can find the
	 * track; the track info entry needs an item, and the ringtone entry needs phone service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemId)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(itemId))
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					menu.add(GROUP_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (showRingtoneOption && hasPhoneService())
				{
					// Phone service is available; add ringtone option to menu
					int groupId = GROUP_RINGTONE;
					int resId = R.string.audio_context_menu_ringtone;
					menu.add(groupId, itemId, 0/* order */, resId);
				}

				if (showNotificationOption)
				{
					int groupId = GROUP_NOTIFICATION_SOUND;
					int resId = R.string.audio_context_menu_notification_sound;
					menu.add(groupId, itemId, 0/* order */, resId);
				}

				if (showAlarmOption)
				{
					int groupId = GROUP_ALARM_SOUND;
					int resId = R.string.audio_context_menu_alarm_sound;
					menu.add(groupId, itemId, 0/* order */, resId);
				}

				if (showShareOption)
				{
					int groupId = GROUP_SHARE;
					int resId = R.string.audio_context_menu_share;
					menu.add(groupId, itemId, 0/* order */, resId);
				}
			}
		}
	}

	/**
	 Builds the "listening to" text for an item: its title with artist, album and year,
	 or its URI if it has no title.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String temp;

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				temp = title;

				String artistStr = item.artist;
				String albumStr = item.album;
				String yearStr = item.year;

				boolean hasArtist = artistStr != null && artistStr.length() > 0;
				boolean hasAlbum = albumStr != null && albumStr.length() > 0;
				boolean hasYear = yearStr != null && yearStr.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details += artistStr;
						if (hasAlbum)
						{
							details += ", " + albumStr;
						}
						if (hasYear)
						{
							details += ", " + yearStr;
						}
					}
					else if (hasAlbum)
					{
						details += albumStr;
						if (hasYear)
						{
							details += ", " + yearStr;
						}
					}
					else if (hasYear)
					{
						details += yearStr;
					}
					temp = details + ")";
				}

				if (item.showsUrl())
				{
					if (temp.length() > 0) temp += " ";
					temp += item.uri;
				}
			}
			else
			{
				// Invalid title -- check for valid URI
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					temp = item.uri;
				}
				else
				{
					temp = "";
				}
			}
		}
		else
		{
			temp = "";
		}

		// Every branch goes through the listening_to format, so even a null item gives that text
		// around an empty string.
		String title = getString(R.string.listening_to, temp);

		return title;
	}

	/**
	 * Assumes a phone when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhone = true;
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(
			Context.TELEPHONY_SERVICE));
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasPhone = false;
			}
		}
		return hasPhone;
	}

	/**
	 * Callers pass only the three RingtoneManager types handled here; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		String soundTypeName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				soundTypeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				soundTypeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				soundTypeName = getString(R.string.alarm_sound);
				break;
			}
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return soundTypeName;
	}

	/**
	 * Broadcasts from AudioService are ignored unless the service is playing this activity's
	 * playlist, so another list's events never change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean playingList = isPlayingCurrentPlaylist();
			if (playingList)
			{
				if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
					intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);

					// valueOf throws IllegalArgumentException for a state name that matches no
					// PlaybackState.
					PlaybackState state = PlaybackState.valueOf(stateName);
					switch (state)
					{
						case Preparing:
						{
							// Preparing already shows the pause button and zeroes progress, before
							// the track has a duration.
							if (Audio269655.this.audioService != null) setupTrackTitle(Audio269655.this.audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							if (blinkHelper != null && currentTime != null)
							{
								blinkHelper.stop();
								currentTime.setVisibility(View.VISIBLE);
							}

							if (seekbar != null) seekbar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						}
						case Stopped:
						{
							// The bar is looked up again since onStop may have cleared it.
							if (seekbar == null) seekbar = (SeekBar)findViewById(R.id.seekbar);
							if (seekbar != null) seekbar.setProgress(0);
							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);
							if (blinkHelper != null && currentTime != null)
							{
								blinkHelper.stop();
								currentTime.setVisibility(View.VISIBLE);
							}

							// Clear the status text unless it is the "no track" text
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setupTrackTitle("");
							}
							break;
						}
						case Playing:
						{
							// A full refresh sets the new duration and restarts the one-second
							// progress loop.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkHelper != null && currentTime != null)
							{
								blinkHelper.stop();
								currentTime.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinkHelper != null) blinkHelper.start();
							break;
						}
						default:
							break;
					}

					// Rows are redrawn after any state change since they show each track's
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekbar != null)
					{
						// The position defaults to 0 when the extra is absent.
						int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
						seekbar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
					// An empty or missing text shows "no track"; a non-empty text is blanked when
					// the service has stopped and the title is not already "no track".
					if (nowPlayingText != null && nowPlayingText.length() != 0)
					{
						// Don't show the text once playback has stopped
						if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
					else
					{
						nowPlayingText = getString(R.string.no_track);
					}

					setupTrackTitle(nowPlayingText);
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setupTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Background pass that aligns cache entries with the playlist: it clears the downloaded flag
	 * of entries whose file is not kept, requeues queued remote tracks when auto-download is on,
	 * resets stale playing or streaming states, and marks the service's current track. It returns
	 * whether anything changed so onPostExecute can redraw the rows.
	 */
	final class PlaylistLoadTask extends AsyncTask<Object, Void, Boolean>
	{
		Audio269655 activity;

		@Override
		protected final Boolean doInBackground(Object... params)
		{
			boolean playlistChanged;

			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean keepCachedFiles = CacheSettings.isCacheEnabled();
				boolean keepQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// The service item only matters when the service holds this list; otherwise
					// AudioItem.empty() is used, and the checks below are also gated on
					// mServicePlaying.
					boolean mServicePlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem serviceItem = mServicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					playlistChanged = false;
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i)
					{
						// Checked per item so cancel(true) from onStop ends the loop early;
						// changes already made stay in the cache.
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);

						if (item == null) continue;

						final String cacheKey = item.uri;
						final boolean sameAsService = item.matches(serviceItem);

						if (activity.cacheService.hasItem(cacheKey))
						{
							CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
							// A file counts as kept only when caching is enabled and the file
							// exists at the cache path: with caching on and the file present the
							// flag stays; with caching off it is cleared even if the file exists.
							if (cacheItem.downloaded && !(
								keepCachedFiles && activity.cacheService != null && cacheKey != null && cacheKey.length() > 0 &&
									new File(activity.cacheService.getPath(cacheKey)).exists()
								)
								)
							{
								activity.cacheService.setDownloaded(cacheKey, false);
								playlistChanged = true;
							}

							CacheState cacheState = cacheItem.state;
							// With auto-download on, a queued remote, non-live track is downloaded
							// again, since the queue does not survive on its own.
							if (keepQueued && cacheState == CacheState.QUEUED)
							{
								// Re-queue track
								if (item.isRemote() && !item.type.isLive())
								{
									activity.cacheService.download(item.uri, false, false);
								}
							}
							else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && !(mServicePlaying && sameAsService))
							{
								// Clear playing/streaming status of items that are not the service item
								activity.cacheService.setStatus(cacheKey, CacheState.STOPPED);
								playlistChanged = true;
							}
						}

						// After stale states are cleared, the service's current item is marked
						// from the live service state; a stopped service leaves its status as set
						// above.
						if (mServicePlaying && sameAsService)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(cacheKey, CacheState.STREAMING);
									playlistChanged = true;
								}
								else
								{
									activity.cacheService.setStatus(cacheKey, CacheState.PLAYING);
									playlistChanged = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(cacheKey, CacheState.PAUSED);
								playlistChanged = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the downloaded flags are checked; playback
					// states are left as they are.
					playlistChanged = false;
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i)
					{
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							final String cacheKey = item.uri;
							if (activity.cacheService.hasItem(cacheKey))
							{
								CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
								if (cacheItem.downloaded && !(keepCachedFiles &&
									activity.cacheService != null && cacheKey != null && cacheKey.length() > 0 &&
									new File(activity.cacheService.getPath(cacheKey)).exists()))
								{
									activity.cacheService.setDownloaded(cacheKey, false);
									playlistChanged = true;
								}
							}
						}
					}
				}
			}
			else
			{
				playlistChanged = false;
			}

			return Boolean.valueOf(playlistChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean playlistChanged)
		{
			// Rows are redrawn only when the pass finished uncancelled and changed something.
			if (!isCancelled() && playlistChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Collapses the refresh action view and clears any deferred request, so a later
	 * onCreateOptionsMenu does not show progress again.
	 */
	void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRefreshing = false;
	}

	/**
	 * With the menu item present the action view is expanded now; otherwise progressRefreshing
	 * records the request for onCreateOptionsMenu, which happens when expansion starts in onCreate
	 * before the menu exists.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRefreshing = false;
		}
		else
		{
			progressRefreshing = true;
		}
	}

	/**
	 * Fills the info fields from a tag result, using artist, album and year when present and
	 * blanks otherwise, then shows the info dialog; it calls dialog methods directly, so it must
	 * run on the UI thread.
	 */
	static final class TrackInfoCallback implements TrackInfoListener {

		final Audio269655 owner;
		final AudioItem item;

		TrackInfoCallback(Audio269655 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(AudioResult trackInfo) {
			owner.removeDialog(DIALOG_GET_TRACK_INFO);
			owner.hideRefreshProgress();
			//Show the new track info
			owner.trackInfoTitle = item.title;
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			// Called after the fields are set and the scroll position reset.
			owner.trackInfoItem = null;
			owner.showDialog(DIALOG_TRACK_INFO);
		}

	}

	/**
	 * Shows the info dialog with only the item's title and description, removing the progress
	 * dialog first.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {

		final Audio269655 owner;
		final AudioItem item;

		ShowTrackInfoRunnable(Audio269655 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			owner.removeDialog(DIALOG_GET_TRACK_INFO);
			owner.hideRefreshProgress();
			// Clears the pending item first, then fills only title and description, leaving the other fields empty.
			owner.trackInfoItem = null;
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(DIALOG_TRACK_INFO);
		}

	}

	/**
	 * Routes stream results to showTrackInfo; an HTTP or bad-HTML error stores its html argument
	 * in lastBadHtml, which hasNewTrackInfoHtml compares with later URLs, while other errors are
	 * ignored.
	 */
	static final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {

		final Audio269655 owner;
		final AudioItem item;

		TrackInfoResultListener(Audio269655 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onResult(AudioResult result) {
			//Show track info with the obtained data
			owner.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String html, int reason) {
			switch (reason) {
				case MetadataFetchTask.ERROR_HTTP:
				case MetadataFetchTask.ERROR_BAD_HTML:
					owner.lastBadHtml = html;
					break;
				default:
					break;
			}
		}

	}
}
