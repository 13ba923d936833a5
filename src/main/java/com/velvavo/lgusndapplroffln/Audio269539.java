/*
 * Drives an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next,
 * shuffle and repeat controls, with playback run by a bound AudioService and downloaded copies
 * tracked by a bound AudioCacheService. The playlist is either built directly from resource arrays
 * or, when expandable, loaded or expanded by the Audio269539_PlaylistManager service, whose
 * results come back as broadcasts to PlaylistManagerReceiver. Services are bound and receivers
 * registered in onStart, and both are released in onStop. The activity and the service each hold a
 * playlist, and most actions first check isSameAs to see whether the service is playing this
 * activity's list. The track context menu can set a track as ringtone, notification or alarm sound
 * behind a WRITE_SETTINGS check and a storage-permission check, share text, or show a track-info
 * dialog filled by background tasks.
 */
package com.velvavo.lgusndapplroffln;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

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
 * The activity is the click listener for the control buttons and also the playlist adapter's
 * item-click and context-menu listener; updatePlaylistView passes it in both roles when it creates
 * the adapter.
 */
public class Audio269539 extends AndromoActivity 
	implements
		android.view.View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener
{

    /**
     * Ids for the managed dialogs. Showing the progress dialog is what starts a track-info fetch
     * in onPrepareDialog, and the fetch's result then shows the info dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    // Permission request codes; also used as the context menu group ids.
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;

    private static boolean sRetainedFlag = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();

    /**
     * Background colour from the toolbar swatch, applied to the music controls layout in
     * onToolbarSwatchReady.
     */
    private int musicControlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing so that it can
     * be saved in the bundle and compared with the no_track string by the broadcast handlers.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected. It is null before the first
     * connection and after onDestroy, so most callers check it before use.
     */
    private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background reconciliation of cache states. It is started each time the cache service
     * connects and cancelled in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog and filled in onPrepareDialog
     * from the trackInfo* fields below.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog restores it through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. Empty or null values hide the matching section, and
     * all of them are carried across recreation in the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, and onCreate treats a
     * restored value as a pending track-info request.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background task fetching track info. The progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadUrl compares a live item's uri against this value, and a match skips the network
     * metadata fetch. It is volatile and travels through the saved bundle under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expansion by the playlist manager. It selects the load
     * path in onCreate and onRestart and the save in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, the first track is played once the service connects or the playlist view is
     * refreshed; both places clear it after acting.
     */
    private boolean refreshPending;
    private boolean configurationRetained;
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * Refresh action whose action view serves as the spinner. It stays null until
     * onCreateOptionsMenu finds it, or when the menu drops the refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * later; it is also saved across recreation.
     */
    private boolean refreshSpinnerActive;
    /**
     * Whether the refresh entry stays in the options menu. It is set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. Both ways of closing the dialog
     * clear it, and it is saved so the dialog state survives rotation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheObserver;
    /**
     * View lookups cached on first use. onStop nulls trackTitleView and seekBar, so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
	
    /**
     * Resource id of the app label, where -1 means not yet resolved. onCreate resolves it once,
     * and the share fallback text uses it.
     */
    int appLabelRes = -1;

    // Pending permission request.
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;

	private PlayerType podcastPreferenceMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick successive messages replace each other instead of
	 * queueing.
	 */
	private Toast toast = null;
    /**
     * Starting tints, replaced by applyThemeColor in onCreate and again when the toolbar swatch is
     * ready.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
	/**
	 * serviceBindRequested stops onStart or playTrack from calling bindService again between the
	 * bind request and onServiceConnected; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
    /**
     * Gates for the context menu: each flag decides whether its entry is added and whether the
     * matching selection is acted on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;    
    private boolean blinkState = false;  
    /**
     * Created when the activity is constructed, so it belongs to the main thread; background
     * callbacks post their UI work through it.
     */
    private final Handler mainHandler = new Handler();   
    private int displayRotation = -1;
    /**
     * On connect, takes the service instance from the binder and then reconciles the activity's
     * playlist with the one the service holds, before refreshing the seek bar and indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
    		audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
    		serviceBound = true;
        	bindSeekBar();
        	isDebugSeek();
        	// A paused service is shown by blinking the elapsed time.
        	if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        		startBlinking();
        	}
            // Check if the selected playlist is already loaded in the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                	// Same content as the service's playlist: adopt the service's instance, so the
                	// list shows the item and state objects the service is actually using.
                	if (playlist.isSameAs(servicePlaylist)) {
                		// The selected playlist is already loaded. Update the displayed list with the service's
                		// version of the playlist.
                		playlist = servicePlaylist;
                		// Every handover of a playlist to the service in this class resets
                		// startIndex to 0.
                		audioService.startIndex = 0;
                		audioService.setAutoPlay(isDebugCache());
                		isDebugCache();
                		PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
                		if (adapter != null) {
                			adapter.setPlaylist(servicePlaylist);
                		}
                	}
                }
                else {
                	// The service has no playlist yet. Give it the selected playlist.
                	audioService.setPlaylist(playlist);
                	audioService.startIndex = 0;
                	audioService.setAutoPlay(isDebugCache());
                }
                isDebugCache();
                if (refreshPending) {
                	playTrack(0);
                	refreshPending = false;
                }
            }        	
        	updateIndicators();
    	}

		@Override
    	public final void onServiceDisconnected(ComponentName className) {
    		serviceBound = false;
    	}
    };

    /**
     * On connect, selects this screen's cache file and starts CacheStatusTask to bring the list's
     * cache states in line with disk and player.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("Audio269539_cache.dat");
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.activity = Audio269539.this;
			cacheStatusTask.execute();
			isDebugCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheObserver = null;
			isDebugCache();
		}
    };
	
    /**
     * Each tick flips the elapsed-time view between visible and invisible; stopBlinking stops the
     * timer and leaves the view visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(
    	new Runnable() {
    		@Override
    		final public void run()
    		{
        		if (timeCurrentView != null) {
        			if (blinkState) {
        				timeCurrentView.setVisibility(View.VISIBLE);
        			}
        			else {
        				timeCurrentView.setVisibility(View.INVISIBLE);
        			}
        			blinkState = !blinkState;
        		}
    		}
    	}
    );	
    
    /**
     * Moves the seek bar to the service's position and reposts itself every 1000 ms for as long as
     * the service reports playing, so the loop ends on pause or stop. A position of -1 means there
     * is no position, and the time shows 0:00.
     */
    private Runnable seekUpdater = new Runnable() {
    	@Override
    	public final void run() {
    		if (audioService != null) {
    			if (seekBar != null) {
            		int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeCurrent(TimeFormatter.format(currentPos));
                    }
                    else {
                        seekBar.setProgress(currentPos);
                    	setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
	                    seekBar.postDelayed(seekUpdater, 1000);
                    }
    			}
    			else {
    				isDebugSeek();
    			}
    		}
    	}
    };

    /**
     * Builds share text from a track. Title, artist, album and year give, for example, title
     * "Song", album "Best", year "1999" and no artist, the text "Song (Best, 1999)". A remote item
     * then gets its uri appended after a space. With no title the uri alone is used, and a null
     * item gives an empty argument; the result is always formatted through the listening_to
     * string.
     */
    private String buildListeningText(AudioItem item)
    {
    	String listeningTo = "";
    	if (item != null) {
    		listeningTo = item.title;
    		if (listeningTo != null && listeningTo.length() > 0) {
        		String artist = item.artist;
        		String album = item.album;
        		String year = item.year;
    			boolean hasArtist = false;
    			if (artist != null && artist.length() > 0) {
    				hasArtist = true;
    			}
    			boolean hasAlbum = false;
    			if (album != null && album.length() > 0) {
    				hasAlbum = true;
    			}
    			boolean hasYear = false;
    			if (year != null && year.length() > 0) {
    				hasYear = true;
    			}
        		if (hasArtist || hasAlbum || hasYear) {
        			listeningTo += " (";
        			if (hasArtist) {
        				listeningTo += artist;
        				if (hasAlbum) {
        					listeningTo += ", " + album;
        				}
        				if (hasYear) {
        					listeningTo += ", " + year;
        				}
        			}
        			else if (hasAlbum) {
        				listeningTo += album;
    					if (hasYear) {
    						listeningTo += ", " + year;
    					}
        			}
        			else if (hasYear) {
        				listeningTo += year;
        			}
        			listeningTo += ")";
        		}
        		if (item.isRemote()) {
        			if (listeningTo.length() > 0) {
        				listeningTo += " ";
        			}
        			listeningTo += item.uri;
        		}
    		}
    		else if (item.uri != null && item.uri.length() > 0) {
    			listeningTo = item.uri;
    		}
    		else {
    			listeningTo = "";
    		}
    	}
    	return getString(R.string.listening_to, listeningTo);
    }
    
    /**
     * Runs a set-sound action once WRITE_EXTERNAL_STORAGE is held. The caller id doubles as the
     * permission request code, so onRequestPermissionsResult can tell which sound type to set.
     * When the system wants a rationale, a yes/no dialog comes first and only "yes" sends the
     * request. Without the permission, the pending pair is kept for the result callback; with it,
     * the sound is set at once and the pair is cleared.
     */
    private void setSoundWithPermission(int callerId, int whichItem)
    {
    	pendingPermissionRequest = callerId;
    	pendingPermissionPosition = whichItem;
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    		if(ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
            	showConfirmDialog(
            		getString(R.string.file_save_permission_request),
            		new DialogInterface.OnClickListener() {
            			@Override
            			public final void onClick(DialogInterface dialog, int buttonClicked) {
    				    	// showConfirmDialog hands the same listener to both buttons, so the
    				    	// button constant decides the outcome: only positive requests the
    				    	// permission, anything else drops the pending action.
    				    	switch (buttonClicked) {
				    	    	case DialogInterface.BUTTON_NEGATIVE:
				    		    	// no thanks
				    		    	pendingPermissionRequest = -1;
					    	    	pendingPermissionPosition = -1;    					
				    		    	break;  		    		    		    		
				    	    	case DialogInterface.BUTTON_POSITIVE:
							        ActivityCompat.requestPermissions(Audio269539.this, new String[]{WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
						    		break;
				    	    	default:
				    		    	pendingPermissionRequest = -1;
					    	    	pendingPermissionPosition = -1;
				    		    	break;
				        		}
		    			}
		    		},
            		new DialogInterface.OnCancelListener() {
            			@Override
		    			public final void onCancel(DialogInterface dialog) {
				    		pendingPermissionRequest = -1;
					    	pendingPermissionPosition = -1;
		    			}
		    		}
            	);
    		}
    		else {
    			ActivityCompat.requestPermissions(this, new String[] {WRITE_EXTERNAL_STORAGE}, callerId);
    		}
    	}
    	else {
    		// Permissions have already been granted.
        	switch (callerId) {
	    		case SET_RINGTONE_REQUEST:
    	    		setSoundFromItem(whichItem, RingtoneManager.TYPE_RINGTONE);
			    	break;
				case SET_NOTIFICATION_REQUEST:
					setSoundFromItem(whichItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_REQUEST:
					setSoundFromItem(whichItem, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
        	pendingPermissionRequest = -1;
	    	pendingPermissionPosition = -1;

        }
    }    
	    
	/**
	 * Asks the playlist manager to load the saved JSON playlist with the given maximum age. The
	 * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.action.LOAD", 
			null, this, Audio269539_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269539_playlist.json");
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
	    startService(intent);		
	}

	/**
	 * Fills the dialog fields for a live stream. AudioResult.empty() is compared by reference, so
	 * only that exact instance or null counts as "no stream data". A non-empty description goes
	 * under the title after two line separators, and a status other than 0 is shown as online.
	 * Artist, album and year are blanked so those sections stay hidden.
	 */
	private void setTrackInfo(AudioItem item, AudioResult result)
	{
		if (result != null && result != AudioResult.empty()) {
			String lineSep = System.getProperty("line.separator");
			if (result.description.length() > 0) {
				trackInfoTitle = item.title + lineSep + lineSep + result.description;
			}
			else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
				.append(result.status != 0 ? getString(R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline))
				.append(lineSep)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSep)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSep)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSep)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
		}
		else {
			// There was no shoutcast information.
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";								
		trackInfoDescription = item.description;
	}
	
	/**
	 * Can be called from a background callback. It clears the task bookkeeping at once, then posts
	 * the UI work to the main thread: close the progress dialog, fill the fields, reset the
	 * scroll, mark the dialog showing and show it.
	 */
	void showTrackInfo(final AudioItem item, final AudioResult result)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(
				new Runnable() {
					@Override
					final public void run() {
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						setTrackInfo(item, result);
						trackInfoScrollY = 0;
	            		showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
						isNewBadUrl(item.uri);		
					}
				}
			);
		}
	}
    
	/**
	 * Shuffle on keeps the current icon with the primary tint. Sequential and any other mode reset
	 * the icon and use the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
	    			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    			indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
	    			indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
	    			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    			indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;			
			}
		}
	}
    
    /**
     * Sets the selected shuffle mode and saves the selection in shared preferences.
     * @param mode The shuffle mode.
     * @param toastMessage Message to display in a toast. If null or empty, no toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
    	// The local list is reshuffled first. The service's list below is reshuffled only when it
    	// does not describe the same playlist, so one list is not shuffled twice.
    	if (playlist != null) {
    		playlist.shuffleMode = mode;
    		if (mode == Playlist.ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	Playlist servicePlaylist = null;
    	if (audioService != null) {
    		servicePlaylist = audioService.getPlaylist();
    	}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameAs(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
    	updateShuffleIndicator(mode);
		// Mode is saved under PLAYLIST_MODE in the shared preferences file that getShuffleMode
		// reads. commit writes synchronously, so the next read sees the new value.
		SharedPreferences settings = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
    }
	
	/**
	 * Repeat-one uses its own icon with the primary tint, repeat-all the repeat icon with the
	 * primary tint, and off the repeat icon with the secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			    	indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
	    			indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
	    			indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
    /**
     * Sets the selected repeat mode and saves the selection in shared preferences.
     * @param mode The repeat mode.
     * @param toastMessage Message to display in a toast. If null or empty, no toast is shown.
     */    
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
    	// Updates the service first so playback follows at once, then the local list, the
    	// indicator and the REPEAT_MODE preference read by getRepeatMode.
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}
    	updateRepeatIndicator(mode);
		SharedPreferences settings = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
    }
	
    /**
     * Both buttons share one listener, which must switch on the button constant. A cancel (back or
     * outside touch) goes to the separate cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, listener)
            .setNegativeButton(android.R.string.no, listener)   
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }	    
	
    /**
     * Shows exactly one of the play and pause buttons. Pause is shown only when the caller passes
     * true and the service holds this playlist; isCurrentPlaylistPlaying does not look at playback
     * state, so callers pass the real playing flag.
     */
    private void updatePlayPause(boolean updateButtons)
    {
		boolean playing = false;
		if (updateButtons) {
			if (isCurrentPlaylistPlaying()) {
				playing = true;
			}
		}		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}    	
    }

    private static boolean isDebugPlayback()
    {
    	return true;
    }

    /** Returns whether the cached copy of the given url exists on disk. */
    private boolean isCached(String url)
    {
    	return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getPath(url)).exists();
    }
    
    /**
     * Returns true for any non-null url that differs from lastBadHtml; a null url gives false.
     */
    private boolean isNewBadUrl(String url)
    {
    	boolean result = false;
    	if (url != null && !url.equals(lastBadHtml)) {
    		result = true;
    	}
    	return result;
    }	    
    
    /**
     * From Android M on, changing system sounds needs the user to allow it on the WRITE_SETTINGS
     * screen. "Yes" opens that screen for this package with request code 50, keeping the pending
     * pair so onActivityResult can continue the action; "no" or cancel drops it.
     */
    private void requestWriteSettings(int requestCode, int position)
    {
    	pendingPermissionRequest = requestCode;
    	pendingPermissionPosition = position;    
        showConfirmDialog(
    		getString(R.string.write_settings_permission_request),
    		new DialogInterface.OnClickListener() {
    			@Override
    			public final void onClick(DialogInterface dialog, int buttonClicked) {
    				switch (buttonClicked) {
			    	case DialogInterface.BUTTON_NEGATIVE:
			    		// no thanks
			    		pendingPermissionRequest = -1;
				    	pendingPermissionPosition = -1;    					
			    		break;  		    		    		
			    	case DialogInterface.BUTTON_POSITIVE:
			    		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			    		intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
			    		startActivityForResult(intent, 50);
			    		break;
			    	default:
			    		pendingPermissionRequest = -1;
				    	pendingPermissionPosition = -1;
			    		break;
    				}
    			}
    		},
    		new DialogInterface.OnCancelListener() {
    			@Override
    			public final void onCancel(DialogInterface dialog) {
		    		pendingPermissionRequest = -1;
			    	pendingPermissionPosition = -1;    					
    			}
    		}
    	);
    }

    /** Hands the new playlist to the service, keeping the service's current track selected. */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
    	if (audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			Playlist.prepare();
    			// Only a different playlist object needs its current index matched to what the
    			// service is playing. If the service's list has different content, the method
    			// returns before anything is handed over.
    			if (!servicePlaylist.isSameInstance(playlist)) {
    				if (!servicePlaylist.isSameAs(newPlaylist)) {
    					return;
    				}
    				// The service's index is trusted only if it points at the item the service is
    				// playing. Otherwise the item is searched in the new list, first by item and
    				// then by uri. For example, a track playing at index 3 of the old list that
    				// sits at 5 in the new one makes 5 the new current index. An index that stays
    				// -1 leaves the new list's index untouched.
    				int index = servicePlaylist.getCurrentIndex();
    				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
    					AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null) {
    						index = newPlaylist.indexOf(currentItem);
    						if (index == -1) {
    							index = newPlaylist.indexOfUri(currentItem.uri);
    						}
    					}
    					else {
    						index = -1;
    					}
    				}
    				if (newPlaylist.isValidIndex(index)) {
    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			// The new list takes the service's playback state so list rows show the right
    			// status.
    			newPlaylist.playbackState = audioService.getPlaybackState();
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.startIndex = 0;
    	}
    }
    
	/**
	 * Empty or null text shows nothing. Otherwise the shared Toast is created on first use and its
	 * text replaced.
	 */
	private void showToast(String text)
	{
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

    private static boolean isDebugSeek()
    {
    	return false;
    }
	
	/**
	 * A colorId of -1 means resolve the primary text colour from the toolbar theme; otherwise the
	 * given colour is used. The secondary colour is derived from the primary through the same
	 * theme and used for the shuffle and repeat icons, while the transport buttons, title and
	 * times get the primary colour.
	 */
	private void applyThemeColor(int colorId)
	{
		if (colorId == -1) {
		    int primaryColorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		    if (primaryColorId != 0) {    	
		    	primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, primaryColorId));
		    }
		}
		else {
			primaryColor = colorId;
		}
		secondaryColor = primaryColor;
		int secondaryColorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (secondaryColorId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, secondaryColorId), primaryColor);
		}
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = (TextView)findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(primaryColor);
		}
		TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null) {
			timeCurrentText.setTextColor(primaryColor);
		}
		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null) {
			timeTotalText.setTextColor(primaryColor);
		}
	}
    
    /**
     * Requires mounted external storage, then a valid index into the current playlist. Live
     * streams are refused, and so is a ringtone on a device without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type; each refusal
     * shows a long toast naming the reason.
     */
    private void setSoundFromItem(int whichItem, int soundType)
    {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {  
	    	AudioItem selectedAudioItem = null; 
	    	if (playlist != null) {
	    		if (playlist.isValidIndex(whichItem)) { 
	    			selectedAudioItem = playlist.getItem(whichItem); 
	    		}
		    	if (selectedAudioItem != null) {
		    		if (selectedAudioItem.type.isLive()) {
		    			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(soundType)), Toast.LENGTH_LONG).show();
		    		}
		    		else if (!hasPhoneFeature() && soundType == RingtoneManager.TYPE_RINGTONE) {
		    			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    		}
		    		else {	
		    			Intent intent = new Intent(this, SetRingtoneService.class);
		    			intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
		    			intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    			intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", soundType);
		    			startService(intent);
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
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(soundType)), Toast.LENGTH_LONG).show();
    	}
    }    

    private void setTimeTotal(String text) {
    	if (timeTotalView == null) {
    		timeTotalView = (TextView)findViewById(R.id.time_total);
    	}
    	if (timeTotalView != null) {
    		timeTotalView.setText(text);
    	}
    }

    private static boolean isDebugNowPlaying()
    {
    	return true;
    }
    
	/**
	 * Selects the index locally, then takes the item from the adapter; nothing happens without an
	 * item or a service. The play intent goes through startService so the service keeps running
	 * apart from the binding. trackTitleView is nulled because bindSeekBar only rewrites the title
	 * when that view is null.
	 */
	private void playTrack(int indexOfItem)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(indexOfItem);
		}
    	PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
    	AudioItem audioItem = null;
    	if (adapter != null) {
    		audioItem = adapter.getItem(indexOfItem);
    	}    	
    	if (audioItem != null) {
    		if (audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.startIndex = 0;
    			audioService.setAutoPlay(false);
    			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    			intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", indexOfItem);
    		    startService(intent);
    		    trackTitleView = null;
    		    if (!serviceBound) {
    		    	serviceBindRequested = true;
    		        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    		    }
    		    else {
    		    	bindSeekBar();
    		    }
    		}
    	}
	}	    	

    private void setTimeCurrent(String text)
    {
    	if (timeCurrentView == null) {
    		timeCurrentView = (TextView)findViewById(R.id.time_current);
    	}
    	if (timeCurrentView != null) {
    		timeCurrentView.setText(text);
    	}
    }    

    private static boolean isDebugCache()
    {
    	return false;
    }
	
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
	
	/**
	 * Only the three RingtoneManager types used by this screen have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int soundType)
	{
		String result = null;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return result;
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved state still holds the
	 * latest title.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Publishes a track-less playlist description with this screen's id, the saved modes and the
	 * class name as the manager's current playlist, then asks the manager to expand the resource
	 * arrays into it and save the JSON afterwards. The spinner stays until PLAYLIST_EXPANDED, or
	 * an ERROR broadcast with ERROR_EXPANDING status, hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio269539_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio269539/playlist_752433_544913_269539";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio269539_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269539_track_files);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269539_track_titles);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269539_track_descriptions);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269539_track_types);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269539_playlist.json");
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by savePosition.
	 */
	private void updatePlaylistView()
	{
		if (playlistRecycler != null) {
			if (playlistRecycler.getAdapter() == null) {
				playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269539));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (playlistLayoutManager != null) {
					playlistLayoutManager.scrollToPosition(listIndex);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * The saved preference wins, with OFF when the key is missing. valueOf throws on an unknown
	 * name rather than returning null, so the playlist and service fallbacks are reached only when
	 * no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
		if (settings != null) {
			mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same rules as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Saves the first fully visible row (0 when none is fully visible) for updatePlaylistView,
	 * plus the playlist's playback state and current index.
	 */
	private void savePosition() {
		if (playlistLayoutManager != null) {
			int firstVisible = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
	                editor.putInt("listIndex", firstVisible);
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
	 * Despite the name, this reports only that the service holds a playlist with the same content
	 * as the local one; playback state is not checked.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean result = false;
		if (audioService != null) {
			if (playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())) {
					result = true;
				}
			}
		}
		return result;
	}
	    
	/**
	 * Below Android M no runtime grant exists, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean allowWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	allowWriteSettings = Settings.System.canWrite(this);
        }
        return allowWriteSettings;
	}    

	private void stopBlinking()
	{
		if (blinkTask != null) {
			blinkTask.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

    /** Checks whether the hardware has telephony capabilities. */
    private boolean hasPhoneFeature() {
        // Treats a missing TelephonyManager as having a phone, so only a reported PHONE_TYPE_NONE
        // blocks ringtone actions.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	private void showRefreshSpinner()
	{
		// Expanding the refresh item's action view shows the progress spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinnerActive = false;
		}
		else {
			// The menu is not ready yet; show the spinner once it is.
	    	refreshSpinnerActive = true;
		}
	}

	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinnerActive = false;
	}

	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}
	
	/**
	 * Always looks the seek bar up again, since onStop drops it. The bar is enabled only when the
	 * service holds this playlist. It then takes the track duration as its maximum, shows the
	 * position and duration (0:00 for -1), and starts seekUpdater while playing. User drags seek
	 * the service only while the playlist still matches, but always update the elapsed time.
	 */
	private void bindSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
		    	seekBar.setEnabled(true);
		    	if (audioService.hasTrack()) {
			    	seekBar.setMax(audioService.getDuration());
			    	if (trackTitleView == null) {
			    		setTrackTitle(audioService.getNowPlayingText());
			    	}
			    	int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setTimeCurrent(TimeFormatter.format(currentPos));
					}
					else {
		    			seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTimeTotal(TimeFormatter.format(totalTime));
					}
					else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
		    			seekBar.postDelayed(seekUpdater, 1000);
					}
		    	}
		    	else {
	    			seekBar.setProgress(0);
		    	}		        	
		    	seekBar.setOnSeekBarChangeListener( 
		    		new SeekBar.OnSeekBarChangeListener() { 
		    			@Override
		    			public final void onStopTrackingTouch(SeekBar bar) {} 
		    			@Override
		    			public final void onStartTrackingTouch(SeekBar bar) {} 
		    			@Override
		    			public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { 
		    				if (fromUser && audioService != null) { 
		    					if (isCurrentPlaylistPlaying()) {
	    							audioService.seekTo(progress);
		    					}
    							setTimeCurrent(TimeFormatter.format(progress));
		                    } 
		    			} 
		    		} 
		    	);
	    	    updatePlayPause(audioService.isPlaying()); 
	    	}
			else {
				seekBar.setEnabled(false);
			}
		}
	}	
	
	/**
	 * The manager reads the playlist from its static current-playlist slot, so that slot is set
	 * before the SAVE intent is sent.
	 */
	private void savePlaylist()
    {
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.action.SAVE", 
			null, this, Audio269539_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269539_playlist.json"); 
		Audio269539_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(intent);
    }

	private void startBlinking()
	{
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative adapter positions are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses its action as the group id and the track position as the item id, and
		// onContextItemSelected decodes both. Group 6 (track info) is added only when the item
		// exists.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneFeature()) {
				menu.add(SET_RINGTONE_REQUEST, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(SET_NOTIFICATION_REQUEST, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(SET_ALARM_REQUEST, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio269539_activity_title);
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
		return sParentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used by requestWriteSettings. If the user allowed writing, the
		// saved action continues into the storage-permission step; otherwise the pending pair is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
					setSoundWithPermission(pendingPermissionRequest, pendingPermissionPosition);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			// Play always hands this playlist to the service first, so pressing play switches the
			// service to this list at its current index, or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
				// While the service plays this list, previous and next go to the service.
				// Otherwise only the local selection moves and the list is redrawn, without
				// starting playback.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
				// a toast naming the new mode.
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
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		boolean handled;
		// The item id carries the track position from onCreateItemContextMenu; -1 means the item
		// did not come from that menu, so super handles it.
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
				// Without the WRITE_SETTINGS grant, the settings screen is opened first, and
				// onActivityResult resumes at setSoundWithPermission.
				case SET_RINGTONE_REQUEST:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(SET_RINGTONE_REQUEST, itemId);
							break;
						}
						requestWriteSettings(SET_RINGTONE_REQUEST, itemId);
					}
					break;
				case SET_NOTIFICATION_REQUEST:
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(SET_NOTIFICATION_REQUEST, itemId);
							break;
						}
						requestWriteSettings(SET_NOTIFICATION_REQUEST, itemId);
					}
					break;
				case SET_ALARM_REQUEST:
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(SET_ALARM_REQUEST, itemId);
							break;
						}
						requestWriteSettings(SET_ALARM_REQUEST, itemId);
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent intent;
						if (playlist != null) {
							AudioItem item = playlist.getItem(itemId);
							if (item != null) {
								String listeningText = buildListeningText(item);
								String shareText = listeningText.length() == 0
									? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes)) : listeningText;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							// Track info only records the item and shows the progress dialog;
							// onPrepareDialog starts the fetch that fills the info dialog.
							item.type.isLive();
							pendingTrackInfoItem = item;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						// Downloads skip live streams and non-downloadable items. Group 11 asks
						// for playback after the download and group 12 does not. The bound cache
						// service is used when connected; otherwise a DOWNLOAD intent starts it.
						if (item != null && item.isDownloadable() && !item.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
								intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, false);
								break;
							}
							Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 14:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service holds.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean updated;
						// Restart from the beginning: the current track is sought to 0, and the
						// stored progress for the row is reset to 0 when the cache service is
						// bound. The list is redrawn only if something changed.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							}
							updated = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							updated = true;
						}
						else {
							updated = false;
						}
						if (updated) {
							RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.uri);
								break;
							}
							Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			// Every known group reports handled, even when its checks led to no action.
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio269539_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// The music controls come from a ViewStub. If inflation returns no view, the stub is
			// hidden so it takes no space.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		playlistRecycler = (RecyclerView)findViewById(R.id.recycler);
		playlistRecycler.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistRecycler.setLayoutManager(playlistLayoutManager);
		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getLabelResource(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A track-info request counts as pending if an item was mid-fetch or the dialog was
			// showing when the activity was destroyed.
			trackInfoPending = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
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
			refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		refreshPending = false;
		// A load already running in the manager is left alone; its broadcast will deliver the
		// playlist. Otherwise, an expandable playlist is loaded with a one-day maximum age
		// (86400000 ms), or with 0 while track info is involved. A plain playlist is built from
		// the resource arrays at once, with no service round trip.
		if (!Audio269539_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio269539_track_types, R.array.Audio269539_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio269539/playlist_752433_544913_269539";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio269539_track_files,
					R.array.Audio269539_track_titles, R.array.Audio269539_track_descriptions,
					R.array.Audio269539_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.className = getClass().getName();
				playlist = tracksBuilder.build();
				updatePlaylistView();
			}
		}
		else {
			// Restored flags are kept; they are recomputed only on a fresh start. The spinner
			// reappears if an expansion is still running.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio269539_track_types, R.array.Audio269539_track_files);
			}
			if (Audio269539_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 resolves the tints from the toolbar theme until onToolbarSwatchReady supplies a
		// colour.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Closing the dialog by OK or by cancel clears showingTrackInfo, so it is not
				// reshown after recreation.
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running fetch and discards the dialog,
				// so its late result is not expected.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is forced into the toolbar with its icon, or removed entirely when
		// sharing is hidden.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry is kept only for expandable playlists, and a spinner requested earlier
		// is shown now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerActive) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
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
			case R.id.share:
				String listeningText = "";
				// Share text prefers the service's now-playing text, ignoring the no_track
				// placeholder, and appends the uri of a remote current item. Without a service
				// track it uses the local current item, and as a last resort the app name.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (listeningText.length() > 0) {
							listeningText = listeningText + " ";
						}
						listeningText = listeningText + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = buildListeningText(playlist.getCurrentItem());
				}
				String shareText = listeningText.length() == 0
					? getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes)) : listeningText;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle choices report unhandled, so the superclass also sees them.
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

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause, so the next updatePlaylistView scrolls back
		// to it.
		savePosition();
		configurationRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// Each optional section (artist, album, year, stream status and description) is shown
			// with its heading and divider only when its text is non-empty. Otherwise all three
			// views are hidden.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the new text is laid out;
							// scrolling earlier could be clipped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
		else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			// Picks the fetch by item type: live streams get stream metadata from the network,
			// assets are read through a file descriptor, and anything else through its uri. With
			// no pending item, the progress dialog is removed through a post.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (isNewBadUrl(item.uri)) {
						pendingTrackInfoItem = item;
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
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						// A live url equal to lastBadHtml skips the network and shows the dialog
						// with no stream data.
						showTrackInfo(item, AudioResult.empty());
					}
				}
				else {
					pendingTrackInfoItem = item;
					// The callback may run off the main thread, so it clears the task state at
					// once and posts the dialog update. A null result leaves artist, album and
					// year blank.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final AudioResult info) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(TRACK_INFO_PROGRESS_DIALOG);
										trackInfoTitle = item.title;
										trackInfoArtist = info != null ? info.artist : "";
										trackInfoAlbum = info != null ? info.album : "";
										trackInfoYear = info != null ? info.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets are opened relative to the playlist folder when it has one;
							// for example, folder "music" and uri "a.mp3" give "music/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, AudioResult.empty());
									}
								});
							}
						}
					}
					else {
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries matching the saved modes each time the menu is shown, so the
		// radio state follows taps on the indicators.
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
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId;
				switch (mode) {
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
	 * pendingPermissionPosition holds the playlist index from setSoundWithPermission. It is cleared
	 * after any result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the callerId that setSoundWithPermission passed, so it selects the
		// sound type, and only the first grant result is checked.
		switch (requestCode) {
			case SET_RINGTONE_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For expandable playlists, reloads according to the manager's status: an expanded list is
		// expanded again, and a saved one is loaded with a one-day maximum age.
		if (playlistIsExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio269539_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The keys here must match those read in onCreate, including the LastBad7Html spelling.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live dialog view so a rotation keeps the reader's place in
		// the description.
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		podcastPreferenceMode = PodcastPreferences.getPlayerType(this);
		// Binds with the START action. Each receiver is registered only when its field is null,
		// and onStop unregisters it and nulls the field, so registration and unregistration stay
		// paired.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		bindSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved unless the manager is already saving it.
		if (playlistIsExpandable && !Audio269539_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		// Unbinding resets both flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		stopBlinking();
		// Views are dropped so onStart and bindSeekBar look them up fresh.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// A background of -1 means no swatch colour, so the controls keep their background; the
		// foreground colour always re-tints the controls.
		if (backgroundColor != -1) {
			musicControlsBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(musicControlsBackgroundColor);
			}
		}
		applyThemeColor(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Supplies the audio_main layout for the base activity.
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlists delivered by the manager. On LOADED and EXPANDED, the new list takes the
	 * saved shuffle and repeat modes, is synced with the service, shown and saved (LOADED only).
	 * It is also handed to the service directly when the service was idle or already holding the
	 * same list. NOT_LOADED falls back to expanding, and an ERROR with ERROR_EXPANDING status
	 * hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is false when there is no service, which also keeps the later
				// audioService.setPlaylist from running on null.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio269539_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateIndicators();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isDebugPlayback();
					bindSeekBar();
					isDebugSeek();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isDebugCache();
				}
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio269539_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isDebugCache();
				}
				hideRefreshSpinner();
			}
			else if (!"com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.velvavo.lgusndapplroffln.Audio269539.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isDebugCache();
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying()) {
				if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
					intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					// Preparing shows the new title and clears the seek bar. Stopped resets the
					// bar and blanks the title unless it already reads no_track. Playing rebinds
					// the seek bar. Paused starts the blink. Every state change then redraws the
					// rows.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPause(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeCurrent("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPause(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							isDebugPlayback();
							bindSeekBar();
							updatePlayPause(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPause(false);
							startBlinking();
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
					else {
						isDebugSeek();
					}
				}
				else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					isDebugNowPlaying();
					String nowPlaying = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
					// While stopped, incoming text is replaced by an empty title unless the title
					// already reads no_track; empty incoming text becomes no_track.
					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
					else {
						nowPlaying = getString(R.string.no_track);
					}
					setTrackTitle(nowPlaying);
				}
				else if (!"com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)
						&& "com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
					// Errors replace the track title with the service's message.
					String errorMessage = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/** Brings the cache state of every playlist item in line with the files on disk and the player. */
	final class CacheStatusTask extends AsyncTask
	{
		/**
		 * Set by the cache service connection before execute. The task reads the activity's fields
		 * directly from its background thread.
		 */
		Audio269539 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed;
			// Without a service, only downloaded flags are corrected. With one, each row's cache
			// state is also fixed: queued rows start downloading when auto-download is on, stale
			// PLAYING or STREAMING states on non-current rows become STOPPED, and the current row
			// of this playlist becomes STREAMING, PLAYING or PAUSED. The loop stops early once the
			// task is cancelled.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A downloaded flag is cleared when caching is off or the file is
								// gone from disk.
								if (cacheItem.downloaded && !(cacheEnabled && activity.isCached(url))) {
									activity.audioCacheService.setDownloaded(url, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url) && activity.audioCacheService.getItem(url).downloaded
									&& !(cacheEnabled && activity.isCached(url))) {
								activity.audioCacheService.setDownloaded(url, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Rows are redrawn only for a finished, uncancelled pass that changed some state.
			if (!isCancelled() && changed && activity.playlistRecycler != null) {
				RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
