/*
 * Runs an audio playlist screen: it obtains a track list, shows it in a RecyclerView with a
 * play/pause/seek bar, and forwards playback commands to a bound AudioService and download
 * commands to AudioCacheService. Non-expandable playlists are built from resource arrays in
 * onCreate; expandable ones are loaded, expanded and saved by Audio269650_PlaylistManager, whose
 * answers arrive through PlaylistManagerReceiver. Services are bound and receivers registered in
 * onStart and released in onStop, so service calls check for null. Repeat and shuffle modes live
 * in shared preferences, and track info passes through a progress dialog that starts a fetch and
 * then an info dialog filled from its result.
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

public class Audio269650 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener
{
	private static boolean sRetainedFlag = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, passing the "material" key.
	 */
	private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();

	/**
	 * True when the resource arrays describe a playlist that must go through
	 * Audio269650_PlaylistManager; it decides whether onStop saves, onRestart reloads and the
	 * refresh action appears. Saved under "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or adapter binding plays track 0 and clears it;
	 * onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;

	protected RecyclerView playlistRecycler;
	protected LinearLayoutManager playlistLayoutManager;

	/**
	 * The refresh item found in onCreateOptionsMenu, or null when the menu does not exist yet or
	 * the refresh item was removed; startRefreshSpinner and stopRefreshSpinner touch it only when
	 * non-null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	// set when the refresh spinner should start once the menu item exists
	private boolean refreshSpinnerActive;

	/**
	 * True while the track info dialog (id 2) should be shown; onPrepareDialog fills that dialog
	 * only when this is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts shown by the track info dialog; showTrackInfo fills them, onSaveInstanceState saves
	 * them and onCreate restores them so the dialog can be refilled after recreation. A null or
	 * empty value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Vertical scroll of the info dialog's ScrollView, read from the live view on save and
	 * reapplied after the description is set.
	 */
	int trackInfoScrollY;

	/**
	 * Item whose info is being fetched; set before showDialog(3), read when that progress dialog
	 * is prepared, and cleared when a result arrives, the asset cannot be opened or the dialog is
	 * cancelled. It is saved as a parcelable, so it survives recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch for the progress dialog, kept so that cancelling the dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Url compared by shouldFetchMetadata; a live item with exactly this url is shown without a
	 * metadata fetch. Saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Label resource id from AppInfo, looked up once in onCreate and used for the app name in
	 * share texts.
	 */
	int appLabelRes = -1;

	/**
	 * Last text passed to setTitleText; saved and restored so the title survives recreation, and
	 * compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Foreground swatch colour, used as the control bar background once the toolbar swatch is
	 * ready.
	 */
	private int toolbarSwatchColor;

	// sound type request and list position of a pending permission request
	private int pendingPermissionRequest = -1;
	private int pendingPermissionPosition = -1;

	/**
	 * Bound playback service, set in onServiceConnected and cleared in onDestroy; it is null until
	 * the bind completes, so every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * serviceBound turns true on connection; serviceBindRequested keeps onStart from issuing a
	 * second bind while one is still connecting. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Gate the ringtone, notification, alarm and share context-menu entries as well as their
	 * handlers.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;

	/**
	 * Playlist shown in the list; it may be swapped for the service's instance on connect or for a
	 * loaded or expanded playlist, and stays null until one of these paths sets it.
	 */
	private Playlist playlist;
	private PlayerType podcastPreferenceMode = PlayerType.STREAM;
	private boolean shareMenuVisible = true;

	/**
	 * Background cache-state pass started when the cache service connects; cancelled in onStop.
	 */
	private CacheUpdateTask cacheStatusTask;

	/**
	 * Tint for the main controls; applyTheme replaces it with the toolbar theme's text colour or
	 * the swatch colour.
	 */
	private int primaryColor = 0xdfffffff;

	// secondary icon colour
	private int secondaryColor = 0xdfffffff;

	/**
	 * One toast reused by showToast, so repeated mode changes replace the shown text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Looked up again by updateSeekBar and resetSeekBar; onStop nulls it so a stale view is not
	 * touched after a restart.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	/**
	 * Main-thread handler that runs the dialog changes posted from fetch callbacks and from
	 * onPrepareDialog.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Visibility the blink timer applies on its next tick; flipped on every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Bound cache service; while it is null, download and delete requests are sent as intents
	 * instead.
	 */
	private AudioCacheService audioCacheService;
	private CacheSession cacheClient;

	private int lastRotation = -1;

	private boolean cacheServiceBound;

	/**
	 * Root view of the track info dialog, inflated in onCreateDialog and searched by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Keys under which setRepeatMode and setShuffleMode store the enum names in the
	 * com.velvavo.lgusndapplroffln.AudioActivity preferences; getRepeatMode and getShuffleMode
	 * read them back.
	 */
	static private final String SHARED_REPEAT = "REPEAT_MODE";
	static private final String SHARED_SHUFFLE = "PLAYLIST_MODE";

	// builds the "listening to" text:
	//   title
	//   title (artist)
	//   title (artist, album, year)
	//   ... optionally followed by the url
	//
	private String buildListeningText(AudioItem playableItem)
	{
		String listeningText = "";
		if (playableItem != null)
		{
			// A non-empty title is needed for the detailed form; without one only the uri is used.
			listeningText = playableItem.title;
			if ((listeningText != null) && (listeningText.length() > 0))
			{
				String artist = playableItem.artist;
				String album = playableItem.album;
				String year = playableItem.year;
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				// Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A,
				// 1999)"; only album "X" gives "Song (X)"; with none of the three the text stays
				// "Song".
				if (haveArtist || haveAlbum || haveYear)
				{
					listeningText += " (";
					if (haveArtist)
					{
						listeningText += artist;
						if (haveAlbum)
							listeningText += (", " + album);
						if (haveYear)
							listeningText += (", " + year);
					}
					else if (haveAlbum)
					{
						listeningText += album;
						if (haveYear)
							listeningText += (", " + year);
					}
					else if (haveYear)
					{
						listeningText += year;
					}
					listeningText += ")";
				}

				// Items that show their url get the uri appended after one space.
				if (playableItem.showsUrl())
				{
					if (listeningText.length() > 0)
						listeningText += " ";
					listeningText += playableItem.uri;
				}
			}
			else
			{
				// With no title the uri itself becomes the text, or an empty string when the uri
				// is null or empty.
				listeningText = playableItem.uri;
				if ((listeningText != null) && (listeningText.length() > 0))
					listeningText = playableItem.uri;
				else
					listeningText = "";
			}
		}
		// Every path goes through the listening_to format string, including a null playableItem,
		// which formats an empty body.
		return getString(R.string.listening_to, listeningText);
	}

	/**
	 * Handles the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission with code 50; the result code is ignored and canWriteSettings
	 * is asked again instead.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:  // write settings request
			{
				if (canWriteSettings())
				{
					// Resumes the sound request stored before leaving; both pending values must be
					// set, otherwise the request was already dropped.
					if ((pendingPermissionRequest != -1) && (pendingPermissionPosition != -1))
						setSoundWithPermission(pendingPermissionRequest, pendingPermissionPosition);
				}
				else
				{
					// Permission still missing, so the pending request is dropped and a later
					// result cannot act on it.
					pendingPermissionRequest = -1;
					pendingPermissionPosition = -1;
				}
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
	 * Handles the control-bar buttons; play, pause and stop need a bound service and go out as
	 * service intents, while prev and next only move the local playlist when the service plays a
	 * different one.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		switch(view.getId())
		{
			case R.id.play:
				if (audioService != null)
				{
					// Hands the activity's playlist to the service and starts at its current
					// index, or 0 without a playlist; PLAYER_TYPE 0 matches the value sent when
					// binding in onStart.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// When the service plays this playlist it changes track itself; otherwise only the
				// highlighted entry moves and the list is redrawn.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (this.playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				 	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			case R.id.next:
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (this.playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;

			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
				break;
		}
	}

	/**
	 * The item id carries the list position and the group id the action, as set up in
	 * onCreateItemContextMenu; an id of -1 goes to the base class. Every handled group returns
	 * true, even when its guards made it do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		switch(item.getGroupId())
		{
			// Groups 1 to 3 share one flow: with write-settings access the sound is set through
			// setSoundWithPermission using the group number as request code; otherwise the user is
			// asked for that access and the request stays pending.
			case 1:  // ringtone
			{
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						setSoundWithPermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}
				break;
			}
			case 2:  // notification sound
			{
				if (notificationSoundAllowed)
				{
					if (canWriteSettings())
						setSoundWithPermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}
				break;
			}
			case 3:  // alarm sound
			{
				if (alarmSoundAllowed)
				{
					if (canWriteSettings())
						setSoundWithPermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}
				break;
			}
			case 4:  // share
            {
            	if (shareAllowed)
                {
            		// Shares plain text from buildListeningText, or the app name in the
            		// listening_to format when that text is empty; a missing playlist or item
            		// shows a toast and nothing is shared.
            		Intent shareIntent = null;
            		if (playlist != null)
            		{
                        AudioItem playableItem = playlist.getItem(position);
                		if (playableItem != null)
                		{
                			String playableTitleText = buildListeningText(playableItem);
                            if (playableTitleText.length() == 0)
                            	playableTitleText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                        	shareIntent = new Intent(Intent.ACTION_SEND);
                        	shareIntent.setType("text/plain");
                        	shareIntent.putExtra(Intent.EXTRA_TEXT, playableTitleText);
                		}
                		else
                			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            		}
            		else
            			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                	if (shareIntent != null)
            			startActivity(shareIntent);
                }
                break;
            }

			case 6:  // track info
				if (playlist != null)
				{
					AudioItem playableItem = playlist.getItem(position);
					if (playableItem != null)
					{
						playableItem.type.isLive();
						// Stores the item and shows the progress dialog; its onPrepareDialog case
						// starts the fetch, and showTrackInfo later swaps it for the info dialog.
						pendingTrackInfoItem = playableItem;
						showDialog(3);
					}
				}
				break;

			case 11:  // download and play
				if (playlist != null)
				{
					AudioItem playableItem = playlist.getItem(position);
					// Live streams and items that are not downloadable are ignored.
					if ((playableItem != null) && (playableItem.isDownloadable())
							&& (!playableItem.type.isLive()))
					{
						// With a bound cache service the call is direct; otherwise an intent
						// starts AudioCacheService with the uri, and AUTOPLAY true is what
						// separates this case from plain download in group 12.
						if (audioCacheService != null)
							audioCacheService.download(playableItem.uri, false, true);
						else
						{
							Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", playableItem.uri);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
							startService(intent);
						}
						buildEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// Same as group 11 but with autoplay off and without the analytics calls.
			case 12:  // download
				if (playlist != null)
				{
					AudioItem playableItem = playlist.getItem(position);
					if ((playableItem != null) && (playableItem.isDownloadable())
							&& (!playableItem.type.isLive()))
					{
						if (audioCacheService != null)
							audioCacheService.download(playableItem.uri, false, false);
						else
						{
							Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", playableItem.uri);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; there is no intent path here.
			case 13:  // cancel download
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem playableItem = playlist.getItem(position);
					if (playableItem != null)
						audioCacheService.cancelDownload(playableItem.uri);
				}
				break;

			// Groups 14 and 15 both play the chosen position.
			case 14:  // play
				playTrack(position);
				buildEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:  // play
				playTrack(position);
				buildEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:  // pause
				// Pause and stop act only when the service plays this playlist and the position is
				// its current track, so the entry on any other row does nothing.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17:  // stop
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 18:  // restart
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;
					// On the current track, restart seeks to 0 and resets stored progress; on any
					// other track only the cache service's stored progress is reset. The list is
					// redrawn only if one of these happened.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			case 19:  // delete cached file
				if (playlist != null)
				{
					AudioItem playableItem = playlist.getItem(position);
					if (playableItem != null)
					{
						// Deletes the cached file directly, or through a DELETE intent when the
						// cache service is not bound.
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(playableItem.uri);
						else
						{
							Intent intent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", playableItem.uri);
							startService(intent);
						}
					}
				}
				break;

			// Unknown groups go to the base class.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the screen, wires the controls, restores dialog and title state, then decides how the
	 * playlist is obtained; for expandable playlists it arrives later through
	 * PlaylistManagerReceiver rather than in this call.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio269650_activity_title);

		// Inflates the control bar into the stub; NO_ID lets the inflated view keep the id from
		// its own layout. The stub is hidden if nothing was inflated.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View layout = viewStub.inflate();
			if (layout == null)
				viewStub.setVisibility(View.GONE);
		}

		// Play and pause are kept in fields for later visibility changes; prev, next and the mode
		// indicators only need the click listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

	    // The layout must contain the recycler, since it is used without a null check here and in
	    // later methods.
	    playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
		playlistRecycler.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistRecycler.setLayoutManager(playlistLayoutManager);

		// appLabelRes is initialised once; -1 means unset.
		if (appLabelRes == -1)
			appLabelRes = AppInfo.getLabelResource(this);

		// true if the track info dialog was showing or being fetched
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Info is pending if an item was still being fetched or the dialog was open; this
			// later sets the playlist load age to 0.
			trackInfoPending = (pendingTrackInfoItem != null) ? true : showingTrackInfo;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restores the control-bar title saved by onSaveInstanceState.
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);

			this.refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;

		refreshPending = false;

		// When the playlist manager is idle the playlist is loaded or built now; when it is busy,
		// its broadcast will deliver the playlist instead.
		if (!Audio269650_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269650_track_types, R.array.Audio269650_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Expandable playlists load from Audio269650_playlist.json with a maximum age of
				// 86400000 ms (24 hours); while track info is open or pending the age passed is 0.
				loadPlaylist((!this.showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable: the playlist is built at once from the track resource arrays,
				// with the stored shuffle and repeat modes, and bound to the list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio269650/playlist_752433_544913_269650";
				Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Audio269650_track_files, R.array.Audio269650_track_titles, R.array.Audio269650_track_descriptions, R.array.Audio269650_track_types);
				filled.source = Playlist.PlaylistSource.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.className = this.getClass().getName();
				this.playlist = filled.build();
				bindPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start the flags are computed from the resource arrays; after recreation
			// the restored values are kept.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269650_track_types, R.array.Audio269650_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// An expansion already running shows the refresh spinner, deferred until the menu
			// exists if needed.
			if (Audio269650_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// use the music stream for the volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Passing -1 makes applyTheme take its colours from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * Creates managed dialog 2 (track info) and 3 (progress) for showDialog; onPrepareDialog runs
	 * each time either is shown, and removeDialog discards the instance so the next showDialog
	 * creates a new one.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:  // track info
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
				// time the dialog is shown.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton
				(
					android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both mark the dialog as no longer shown, so it is not
							// refilled after recreation.
							showingTrackInfo = false;
						}
					}
				)
				.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}
				)
				.create();
				break;
			}
			case 3:  // progress
			{
				ProgressDialog progList = new ProgressDialog(this);
				dialog = progList;
				progList.setMessage(getString(R.string.getting_track_info));
				progList.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch, forgets the item and
				// removes the dialog; nothing happens when no task is running.
				progList.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					}
				);
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, then keeps or removes the share and refresh items according to
	 * shareMenuVisible and needRefreshAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Records the refresh item for the spinner and starts a spinner that was requested before
		// the menu existed.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerActive)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands over to the base class's three-argument onCreateOptionsMenu with false as the last
		// argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops the blink timer, cancels any running info fetch and drops the pending item and the
	 * service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		BlinkTask.stop();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Shuffle and repeat submenu choices set the mode without a toast, share builds text from the
	 * service or the playlist, stop and refresh act on the services; items not marked handled also
	 * go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// Shuffle choices leave handled false, so the base class sees them too.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat choices count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
			{
				String shareArtist = "";
				// Prefers the service's now-playing text, skipping the no_track placeholder, plus
				// the uri when the item shows it; then the playlist's current item text; then the
				// app name.
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
						shareArtist = getString(R.string.listening_to, nowPlaying);
					AudioItem playableItem = audioService.getCurrentItem();
					if ((playableItem != null) && (playableItem.showsUrl()))
					{
						if (shareArtist.length() > 0)
							shareArtist += " ";
						shareArtist += playableItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					shareArtist = buildListeningText(playlist.getCurrentItem());
				}
				if (shareArtist.length() == 0)
					shareArtist = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareArtist);
				startActivity(shareIntent);
				handled = true;
				break;
			}

           case R.id.stop:
               if (audioService != null)
               {
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      			  startService(intent);
               }
               handled = true;
               break;

		   // Saves scroll and track position, then asks the manager to expand the playlist again
		   // from the resources.
		   case R.id.refresh:
               savePlaylistState();
			   expandPlaylist();
			   buildEventName();
			   getActivityTitleForAnalytics();
			   handled = true;
			   break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores list position, playback state and current index in activity preferences each time the
	 * screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		this.retainingInstance = false;
	}

	/**
	 * Fills the info dialog (2) from the trackInfo fields, or starts the fetch for the progress
	 * dialog (3); runs on every showDialog call for these ids.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case 2:  // track info
			{
				// Without showingTrackInfo or an inflated view there is nothing to fill.
				if (!showingTrackInfo)
					return;
				if (trackInfoView == null)
					return;

				// The title row is always shown, with a placeholder text when the title is null or
				// empty.
				TextView label = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (label != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						label.setText(trackInfoTitle);
					else
						label.setText(getString(R.string.track_has_no_title));
				}

				// Artist, album, year, shoutcast and description each have a heading, a divider
				// line and a text view; all three become VISIBLE for a non-empty value and GONE
				// otherwise.
				View lineHeading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				label = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (lineHeading != null)
						lineHeading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (label != null)
					{
						label.setText(trackInfoArtist);
						label.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (lineHeading != null)
						lineHeading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (label != null)
						label.setVisibility(View.GONE);
				}

				lineHeading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				label = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (lineHeading != null)
						lineHeading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (label != null)
					{
						label.setText(trackInfoAlbum);
						label.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (lineHeading != null)
						lineHeading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (label != null)
						label.setVisibility(View.GONE);
				}

				lineHeading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				label = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (lineHeading != null)
						lineHeading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (label != null)
					{
						label.setText(trackInfoYear);
						label.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (lineHeading != null)
						lineHeading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (label != null)
						label.setVisibility(View.GONE);
				}

				lineHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (lineHeading != null)
						lineHeading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (label != null)
					{
						label.setText(trackInfoShoutcast);
						label.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (lineHeading != null)
						lineHeading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (label != null)
						label.setVisibility(View.GONE);
				}

				lineHeading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				label = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (lineHeading != null)
						lineHeading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (label != null)
					{
						label.setText(trackInfoDescription);
						label.setVisibility(View.VISIBLE);

						// The scroll offset is applied in a posted runnable so it runs after the
						// view has laid out the new description.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post
							(
								new Runnable()
								{
									@Override
									public final void run()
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
					if (lineHeading != null)
						lineHeading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (label != null)
						label.setVisibility(View.GONE);
				}
				break;
			}
			case 3:  // progress: start fetching the track info
			{
				// A null item removes the dialog instead of fetching anything.
				final AudioItem playableItem = pendingTrackInfoItem;
				if (playableItem != null)
				{
					final TrackInfoListener listener;
					// Live items fetch stream metadata unless their url matches lastBadHtml, in
					// which case the info dialog is shown at once with the empty result.
					if (playableItem.type.isLive())
					{
						if (shouldFetchMetadata(playableItem.uri))
						{
							pendingTrackInfoItem = playableItem;
							MetadataFetchTask.ResultListener fetchListener = new MetadataFetchTask.ResultListener()
							{
								@Override
								public void onResult(AudioResult result)
								{
									showTrackInfo(playableItem, result);
								}

								@Override
								public void onError(String html, int code)
								{
								}
							};
							// The task is kept so cancelling the dialog can stop it; its result
							// goes to showTrackInfo.
							MetadataFetchTask infoTask = new MetadataFetchTask(fetchListener);
							trackInfoTask = infoTask;
							infoTask.execute(new String[] { playableItem.uri });
						}
						else
							showTrackInfo(playableItem, AudioResult.empty());
					}
					else
					{
						// Other items read their track info through a TrackInfoListener that
						// forwards the result to showTrackInfo.
						pendingTrackInfoItem = playableItem;
						listener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(AudioResult result)
							{
								showTrackInfo(playableItem, result);
							}
						};
						// assets are read through a file descriptor, other items remotely
						if (playableItem.isAsset())
						{
							AssetInfoTask infoTask = new AssetInfoTask(listener);
							trackInfoTask = infoTask;
							try
							{
								String url = playableItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths get the playlist folder as prefix when one is set:
								// folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or
								// null folder opens "a.mp3".
								String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + url : url;
								infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException e)
							{
								// If the asset cannot be opened the fetch is dropped and the
								// progress dialog is removed in a posted runnable, after
								// onPrepareDialog has returned.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (mainHandler != null)
								{
									mainHandler.post
									(
										new Runnable()
										{
											@Override
											public final void run()
											{
												removeDialog(3);
											}
										}
									);
								}
							}
						}
						else
						{
							// Non-asset items pass their uri to FileInfoTask.
							FileInfoTask infoTask = new FileInfoTask(listener);
							trackInfoTask = infoTask;
							infoTask.execute(new String[] { playableItem.uri });
						}
					}
				}
				else if (mainHandler != null)
				{
					mainHandler.post
					(
						new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
							}
						}
					);
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu entries for the current shuffle and repeat modes each time the menu is
	 * shown; an unexpected repeat mode checks the off entry.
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
				item = submenu.findItem(
					getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on
				);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatId;
				switch (repeatMode)
				{
					case OFF:
						repeatId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					default:
						repeatId = R.id.repeat_mode_off;
				}
				item = submenu.findItem(repeatId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Receives the storage-permission answer; request codes 1 to 3 map to ringtone, notification
	 * and alarm types and are applied to the stored position when the first result is granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// Request codes 1 to 3 are the sound types set in setSoundWithPermission;
			// pendingPermissionPosition holds the list position.
			case 1:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared whatever the outcome, also for codes passed to the base
		// class.
		pendingPermissionRequest = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * After a stop, an expandable playlist is refreshed by the manager's status: EXPANDED starts a
	 * new expansion, SAVED reloads the file with a 24-hour maximum age, other statuses do nothing.
	 * Ads resume only in this branch.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.resume();

			PlaylistStatus status = Audio269650_PlaylistManager.getStatus(this);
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

	/**
	 * Marks that the instance is being kept over a configuration change; onPause clears the flag
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves info-dialog state, the refresh flags and the title so onCreate can rebuild them; the
	 * scroll offset is read from the live view only while the dialog is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View editor = trackInfoView.findViewById(R.id.scrollview);
			if (editor != null)
			{
				trackInfoScrollY = editor.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerActive);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the three receivers; each step is guarded, so a second
	 * onStart without an onStop in between neither binds nor registers twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is read again on each start.
		podcastPreferenceMode = PodcastPreferences.getPlayerType(this);

		if ((!serviceBound) && (!serviceBindRequested))
        {
			serviceBindRequested = true;
            Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
    		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

    	// Listens for state, position, now-playing text, track-change and error broadcasts from
    	// the audio service.
    	if (audioServiceReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
    		filter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
    		filter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
    		filter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
    	}

    	// Listens for the ringtone service's success and error broadcasts.
    	if (setRingtoneReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
    			registerReceiver(setRingtoneReceiver, filter);
    	}

		// Listens for load, save, expand and error results from the playlist manager; an
		// asynchronously loaded playlist reaches the activity this way.
		if (playlistManagerReceiver == null)
		{
    		IntentFilter filter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistManagerReceiver = new PlaylistManagerReceiver();
    		if (playlistManagerReceiver != null)
    			registerReceiver(playlistManagerReceiver, filter);
		}

		// Syncs the control bar before the service connects; without a service this only disables
		// the seek bar.
		updateSeekBar();
	}

	/**
	 * Undoes onStart: saves an expandable playlist, cancels the cache task, unbinds both services,
	 * unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop()
	{
   		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if ((playlistExpandable) && (!Audio269650_PlaylistManager.isSavingOrExpanding(this)))
			savePlaylistToFile();

		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

   		// Both bind flags are reset so the next onStart binds again.
   		if (serviceBound)
   		{
   			unbindService(audioServiceConnection);
   			serviceBound = false;
   			serviceBindRequested = false;
   		}
   		if (cacheServiceBound)
   		{
   			unbindService(cacheServiceConnection);
   			cacheServiceBound = false;
   		}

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

		// Views are nulled so they are looked up afresh after a restart.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh spinner and clears its deferred-start flag.
		stopRefreshSpinner();
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * A foreground of -1 leaves the control bar background alone; the background colour is passed
	 * to applyTheme as the control tint, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor)
	{
		if (foregroundColor != -1)
		{
			toolbarSwatchColor = foregroundColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyTheme(backgroundColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * A row tap plays that position; negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrack(position);
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a row's context menu with the position as item id and the group id selecting the
	 * action handled in onContextItemSelected; a missing playlist or invalid position adds no
	 * entries.
	 */
	@Override
   	public void onCreateItemContextMenu(ContextMenu menu, int position)
   	{
   		if ((playlist == null) || (!playlist.isValidIndex(position)))
   			return;
   		AudioItem playableItem = playlist.getItem(position);
        if (playableItem != null)
        {
            menu.setHeaderTitle(playableItem.title);
			// Track info is offered only when the item exists.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        	menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Ringtone is offered only on devices with telephony.
        if ((ringtoneAllowed) && (hasTelephony()))
        	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundAllowed)
        	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundAllowed)
        	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
        	menu.add(4, position, 0, R.string.audio_context_menu_share);
   	}

    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Audio269650_activity_title);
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

	/**
	 * Tracks the playback service binding and reconciles its playlist with the activity's once the
	 * connection completes.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service instance is taken from the binder's serviceRef.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// A paused service makes the current time blink at once.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlink();

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty equivalent playlist has its instance adopted so both
				// share position and state; a service with no or an empty playlist is given the
				// activity's. A non-empty different playlist is left alone.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// adopt the service's instance if it plays this playlist
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A pending refresh starts track 0 once the service is available.
				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			// Indicators are refreshed last, after the playlist may have changed.
			updateModeIndicators();
		}

		// Only the bound flag is cleared; the service reference stays until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
   			serviceBound = false;
		}
	};

	/**
	 * Tracks the cache service binding; on connection it selects this screen's cache file and
	 * starts CacheUpdateTask.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("Audio269650_cache.dat");
			// Bring the cache states of the playlist's items in line with the selected cache
			cacheStatusTask = new CacheUpdateTask();
			cacheStatusTask.activity = Audio269650.this;
			cacheStatusTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheClient = null;
		}
	};

	// blinks the current time while playback is paused
	private BlinkTimer BlinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Shows the time when blinkVisible is set and hides it otherwise, then flips the flag,
			// so the label alternates each tick; ticks do nothing while the view has not been
			// looked up.
			if (timeCurrentView != null)
			{
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time once per second: it reposts itself with a 1000 ms delay only
	 * while the service is playing, so the loop ends on its own after pause or stop.
	 */
	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int pos = audioService.getPosition();
				// A position of -1 shows 0:00.
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setTimeCurrentText(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setTimeCurrentText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(seekUpdater, 1000L);
			}
		}
	};

	private void startBlink()
	{
		if (BlinkTask != null)
			BlinkTask.start();
	}

	/**
	 * Stops blinking and leaves the time visible; does nothing when the time view has not been
	 * looked up.
	 */
	private void stopBlink()
	{
		if ((BlinkTask != null) && (timeCurrentView != null))
		{
			BlinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes the seek bar and current time, looking the bar up again if onStop cleared it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeCurrentText("0:00");
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * A cached copy counts only if the cache service is bound, the url is non-empty and a file
	 * exists at the service's path for it.
	 */
	private boolean isCachedFilePresent(String url)
	{
		return (audioCacheService != null) && (url != null) && (url.length() > 0)
				&& new File(audioCacheService.getPath(url)).exists();
	}

	// hands the given playlist to the service, keeping the current track
	// when the service already plays an equivalent playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Both callers assign newPlaylist to the playlist field first, so this tests
				// whether the service holds a different instance; a different playlist that is not
				// equivalent keeps playing untouched.
				if (!servicePlaylist.isSameInstance(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The current track is carried over: the service playlist's index is kept when
					// its item is the service's current item; otherwise that item is searched in
					// newPlaylist by equality, then by uri. Example: index 3 matching the current
					// item sets newPlaylist's index to 3 if valid.
					int playlistIdx = servicePlaylist.getCurrentIndex();
					if ((playlistIdx == -1) || (!AudioItem.areSame(servicePlaylist.getItem(playlistIdx), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							playlistIdx = newPlaylist.indexOf(currentItem);
							if (playlistIdx == -1)
								playlistIdx = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							playlistIdx = -1;
					}
					if (newPlaylist.isValidIndex(playlistIdx))
						newPlaylist.setCurrentIndex(playlistIdx);
				}
				// The playback state is copied even when the instances match.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// With no service playlist the new one is handed over directly, without index or state
			// changes.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// updates the cache status of every playlist item
	final class CacheUpdateTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Activity whose playlist and services the task reads; set before execute.
		 */
		Audio269650 activity;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Compares each playlist item with the cache service and returns TRUE when any cache entry
		 * was changed, so onPostExecute can redraw the list; the loop stops early when cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// With checkFiles false every downloaded flag is cleared, since keeping it needs
				// both caching enabled and the file present.
				boolean checkFiles = CacheSettings.isCacheEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // The service's current item takes part only when this playlist is the
                    // service's; otherwise AudioItem.empty() is matched against.
                    boolean servicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < length) && (!isCancelled()); ++i)
                    {
                    	AudioItem playableItem = activity.playlist.getItem(i);
                    	if (playableItem == null)
                    		continue;

                    	String url = playableItem.uri;
                    	boolean current = playableItem.matches(currentItem);
                        if (activity.audioCacheService.hasItem(url))
                        {
                        	CacheItem item = activity.audioCacheService.getItem(url);
                            // Example: downloaded, caching enabled, file missing clears the flag;
                            // with the file present it is kept; with caching disabled it is
                            // cleared.
                            if (item.downloaded && !(checkFiles && activity.isCachedFilePresent(url)))
                            {
                       			activity.audioCacheService.setDownloaded(url, false);
                           		changed = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // Queued entries start downloading again when auto-download is
                            // enabled, if the item is downloadable and not live.
                            if ((resumeQueued) && (state == CacheItem.CacheState.QUEUED))
                            {
                            	if ((playableItem.isDownloadable()) && (!playableItem.type.isLive()))
                            		activity.audioCacheService.download(playableItem.uri, false, false);
                            }
                            else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!servicePlaylist) || (!current)))
                            {
                                // A PLAYING or STREAMING state left on an item the service is not
                                // playing is reset to STOPPED.
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // service's state; a stopped service changes nothing here.
                        if ((servicePlaylist) && (current))
                        {
                        	if (activity.audioService.isPlaying())
                        	{
	                        	if (activity.audioService.isStreaming())
	                        	{
	                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
	                                changed = true;
	                        	}
	                        	else
	                        	{
	                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
	                                changed = true;
	                        	}
                        	}
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the downloaded flags are checked.
                    int length = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < length) && (!isCancelled()); ++i)
                    {
                    	AudioItem playableItem = activity.playlist.getItem(i);
                    	if (playableItem == null)
                    		continue;
                    	String url = playableItem.uri;
                        if (activity.audioCacheService.hasItem(url)
                        		&& activity.audioCacheService.getItem(url).downloaded
                        		&& !(checkFiles && activity.isCachedFilePresent(url)))
                        {
                           	activity.audioCacheService.setDownloaded(url, false);
                           	changed = true;
                        }
                    }
                }
			}
            else
            {
                if (activity.playlist != null)
                {
                	AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }

            return (changed ? Boolean.TRUE : Boolean.FALSE);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
            // The list is redrawn only for a run that was not cancelled, changed something, and
            // while the recycler exists.
            if ((!isCancelled()) && (changed) && (activity.playlistRecycler != null))
            {
           		RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
           		if (adapter != null)
           			adapter.notifyDataSetChanged();
            }
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String buildEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager sound type to its display name for error toasts; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String name;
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * -1 reads the primary text colour from the toolbar theme, keeping the old colour when the
	 * theme attribute is missing; any other value is used directly. The secondary colour comes
	 * from the theme given the primary, or equals it.
	 */
	private void applyTheme(int textColor)
	{
		if (textColor == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else
			primaryColor = textColor;

		secondaryColor = primaryColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);

		ImageView vImage = (ImageView) findViewById(R.id.play);
		if (vImage != null)
			vImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		vImage = (ImageView) findViewById(R.id.pause);
		if (vImage != null)
			vImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView vText = (TextView) findViewById(R.id.track_title);
		if (vText != null)
			vText.setTextColor(primaryColor);
		vText = (TextView) findViewById(R.id.time_current);
		if (vText != null)
			vText.setTextColor(primaryColor);

		vImage = (ImageView) findViewById(R.id.prev);
		if (vImage != null)
			vImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		vImage = (ImageView) findViewById(R.id.next);
		if (vImage != null)
			vImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		// Mode indicators get the secondary colour here; updateShuffleIndicator and
		// updateRepeatIndicator switch them to primary when a mode is active.
		vImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (vImage != null)
			vImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		vImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (vImage != null)
			vImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		vText = (TextView) findViewById(R.id.time_total);
		if (vText != null)
			vText.setTextColor(primaryColor);
	}

	/**
	 * Asks the playlist manager to load Audio269650_playlist.json no older than expiredMillis;
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
	 */
	private void loadPlaylist(long expiredMillis)
	{
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.action.LOAD", null, this, Audio269650_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269650_playlist.json");
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", expiredMillis);
		startService(intent);
	}

	// false for a url whose metadata fetch failed last time
	private boolean shouldFetchMetadata(String url)
	{
		// A null url is never fetched.
		return (url != null) && (!url.equals(lastBadHtml));
	}

	/**
	 * Clears the pending fetch and posts the dialog switch to the main handler: the progress
	 * dialog is removed, the trackInfo fields are filled and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem playableItem, final AudioResult result)
	{
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (mainHandler != null)
		{
			mainHandler.post
			(
				new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);

						String lf = System.getProperty("line.separator");
						// A null result, or the shared empty result used for skipped live fetches,
						// shows only the item's own title and no stream status.
						if ((result != null) && (result != AudioResult.empty()))
						{
							// Example: item title "Radio" and song title "Tune" give "Radio", two
							// line separators, then "Tune".
							if (result.getSongTitle().length() > 0)
	 							trackInfoTitle = playableItem.title + lf + lf + result.getSongTitle();
							else
								trackInfoTitle = playableItem.title;

							// Stream status text: online for a non-zero status and offline
							// otherwise, then current and unique listeners, peak, maximum and
							// bitrate, one per line.
							trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) +
										lf + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
										lf + getString(R.string.metadata_peak_listeners, result.peakListeners) +
										lf + getString(R.string.metadata_max_listeners, result.maxListeners) +
										lf + getString(R.string.metadata_bitrate, result.bitrate);
						}
						else
						{
							trackInfoTitle = playableItem.title;
							trackInfoShoutcast = "";
						}
						// Artist, album and year are cleared so onPrepareDialog hides those
						// sections; the description comes from the item.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = playableItem.description;
						trackInfoScrollY = 0;

						// The flag is set before showDialog(2) so onPrepareDialog fills the view.
						showingTrackInfo = true;
						showDialog(2);

						shouldFetchMetadata(playableItem.uri);
					}
				}
			);
		}
	}

    /**
     * SHUFFLE only re-tints the current icon with the primary colour; SEQUENTIAL and any other
     * value reset the shuffle icon in the secondary colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            switch (shuffleMode)
            {
               case SHUFFLE:
                  imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                  break;
               case SEQUENTIAL:
           	      imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                  imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
           	      break;
               default:
           	      imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
           	      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
           	      break;
            }
        }
    }

	/**
	 * Applies the mode to the activity's playlist and the service's playlist, updates the
	 * indicator, stores the mode and shows the toast text if there is any.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String text)
    {
      Playlist servicePlaylist;

      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }
      servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;
         // The service playlist is reshuffled only if its order differs from the activity playlist
         // just shuffled, or if the activity has no playlist.
         if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
            servicePlaylist.shuffle();
      }

      updateShuffleIndicator(shuffleMode);

      SharedPreferences objSet = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
      if (objSet != null)
      {
         SharedPreferences.Editor editor = objSet.edit();
         if (editor != null)
         {
            // commit writes synchronously, so getShuffleMode sees the new value at once.
            editor.putString(SHARED_SHUFFLE, shuffleMode.name());
            editor.commit();
         }
      }

      // Null text from the options menu means no toast.
      if ((text != null) && (text.length() > 0))
         showToast(text);
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending up in the primary colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
	           case OFF:
	           {
	           	   imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	           	   imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	           	   break;
	           }
	           case ONE_TRACK:
	           {
	       	        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	           	    break;
	           }
	           case ALL_TRACKS:
	           {
	        	    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
	                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	           	    break;
	           }
	           default:
	        	   imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	        	   imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	        	   break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode: the service gets the mode through its setter, the activity's
     * playlist through its field, then indicator, preferences and optional toast follow.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text)
    {
       if (audioService != null)
          audioService.setRepeatMode(repeatMode);
       if (playlist != null)
          playlist.repeatMode = repeatMode;

       updateRepeatIndicator(repeatMode);

       SharedPreferences objSet = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
       if (objSet != null)
       {
          SharedPreferences.Editor editor = objSet.edit();
          if (editor != null)
          {
             editor.putString(SHARED_REPEAT, repeatMode.name());
             editor.commit();
          }
       }

      if ((text != null) && (text.length() > 0))
         showToast(text);
    }

	/**
	 * The same listener receives yes and no; callers tell them apart by the which argument, and
	 * dismissal goes to the separate cancel listener.
	 */
	private void showConfirmDialog(final String text,
		final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

    /**
     * The pause button shows only when playing is true and the service plays this playlist;
     * otherwise the play button shows.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
	   boolean playingThisPlaylist = (playing) && (isPlayingThisPlaylist());

	   if (playButton == null)
	       playButton = (ImageButton) findViewById(R.id.play);
       if (playButton != null)
       {
          if (playingThisPlaylist)
             playButton.setVisibility(View.GONE);
          else
             playButton.setVisibility(View.VISIBLE);
       }
       if (pauseButton == null)
       	  pauseButton = (ImageButton) findViewById(R.id.pause);
       if (pauseButton != null)
       {
          if (playingThisPlaylist)
             pauseButton.setVisibility(View.VISIBLE);
          else
             pauseButton.setVisibility(View.GONE);
       }
    }

	/**
	 * True when the service is bound and holds a playlist equivalent to the activity's; much of
	 * the control bar reacts only in that case.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API level 23 (M) writing system settings needs no runtime grant, so the answer there
	 * is true.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise sets
	 * refreshSpinnerActive so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinnerActive = false;
		}
		else
			refreshSpinnerActive = true;
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinnerActive = false;
	}

    /**
     * Stores the sound request, then asks for confirmation before opening the system screen
     * granting this package write-settings access; the answer returns to onActivityResult with
     * code 50. Declining or cancelling drops the stored request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionPosition = position;

		showConfirmDialog
		(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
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
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
				 	pendingPermissionRequest = -1;
				 	pendingPermissionPosition = -1;
				}
			}
		);
	}

    /**
     * Ignores null or empty text and reuses one Toast instance.
     */
    private void showToast(final String text)
    {
       if ((text != null) && (text.length() > 0))
       {
           if (toast == null)
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
           if (toast != null)
           {
               toast.setText(text);
               toast.show();
           }
       }
    }

    /**
     * Sets the item at position as the given sound through SetRingtoneService after checking that
     * external storage is mounted, the playlist and item exist, the item is not live and, for
     * ringtones, that the device has telephony; each failed check shows its own toast.
     */
    private void setSound(final int position, final int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem playableItem = null;
				if (playlist.isValidIndex(position))
					playableItem = playlist.getItem(position);

				if (playableItem != null)
				{
					// live streams cannot be used as sounds
					if (playableItem.type.isLive())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					else if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE))
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						// The item, its playlist folder and the RingtoneManager type go to the
						// service as extras.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", playableItem);
						setRingtoneIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(setRingtoneIntent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

    // requestCode: 1 ringtone, 2 notification sound, 3 alarm sound
    private void setSoundWithPermission(final int requestCode, final int position)
	{
		// The pending pair is stored first because the permission answer arrives later in
		// onRequestPermissionsResult, which only gets the request code back.
		pendingPermissionRequest = requestCode;
		pendingPermissionPosition = position;

		// Without storage permission, a rationale dialog comes first when the system says one
		// should be shown; the request code is the sound type 1 to 3.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog
				(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio269650.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
									break;
								default:
								 	pendingPermissionRequest = -1;
								 	pendingPermissionPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingPermissionPosition = -1;
						}
					}
				);
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
		else
		{
			// Permission already granted: the sound is set at once and the pending pair cleared.
			switch (requestCode)
			{
				case 1:
					setSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionPosition = -1;
		}
	}

	/**
	 * Stores the text in statusText even when the view is missing, so it is still saved across
	 * recreation.
	 */
	private void setTitleText(String title)
	{
		this.statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Gives the manager an empty playlist carrying this screen's id, modes and class name, then
	 * asks it to fill it from the track resource arrays and save it to Audio269650_playlist.json;
	 * the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269650_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio269650/playlist_752433_544913_269650";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.className = this.getClass().getName();
		// The template is handed over through the manager's static setter before the intent is
		// sent.
		Audio269650_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269650_track_files);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269650_track_titles);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269650_track_descriptions);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269650_track_types);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269650_playlist.json");
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		this.startRefreshSpinner();
	}

	/**
	 * Creates the list adapter on first use and otherwise swaps its playlist, scrolls to the row
	 * saved by savePlaylistState (0 if none) and handles a pending refresh.
	 */
	private void bindPlaylistAdapter()
	{
		if (playlistRecycler != null)
		{
		    if (playlistRecycler.getAdapter() == null)
		    {
		        playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269650));
		    }
		    else
		    {
		        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
		        if (adapter != null)
		        	adapter.setPlaylist(playlist);
		    }

		    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
	        	int listIndex = settings.getInt("listIndex", 0);
	        	if (playlistLayoutManager != null)
	        		playlistLayoutManager.scrollToPosition(listIndex);
			}

			// With a pending refresh, track 0 plays if the service is stopped, or paused on a
			// different playlist; the flag is cleared either way once playlist and service exist.
			if (refreshPending && (playlist != null) && (audioService != null))
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
           		    playTrack(0);
				refreshPending = false;
            }
		}
	}

	/**
	 * Reads the mode stored by setRepeatMode, defaulting to OFF; the playlist and service
	 * fallbacks apply only when no preferences object is returned. A stored name that is not a
	 * RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences objSet = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
		if (objSet != null)
			repeatMode = Playlist.RepeatMode.valueOf(objSet.getString(SHARED_REPEAT, Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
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
	 * Same scheme for shuffle, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
	    SharedPreferences objSet = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
	    if (objSet != null)
	    	shuffleMode = Playlist.ShuffleMode.valueOf(objSet.getString(SHARED_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name()));
	    if (shuffleMode == null)
	    {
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
	 * Saves the first fully visible row (0 when none is fully visible) as listIndex, plus the
	 * playlist's playback state name and current index, in this activity's private preferences.
	 */
	private void savePlaylistState()
	{
		if (playlistLayoutManager != null)
		{
			int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
	        	SharedPreferences.Editor editor = preferences.edit();
	        	if (editor != null)
	        	{
	        		editor.putInt("listIndex", listIndex);
	        		if (playlist != null)
	        		{
	            		editor.putString("playerState", playlist.playbackState.name());
	            		editor.putInt("currentTrack", playlist.getCurrentIndex());
	        		}
	        		editor.commit();
	        	}
			}
		}
	}

	/**
	 * A loaded or expanded playlist replaces the activity's, a PLAYLIST_NOT_LOADED answer starts
	 * an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// needReconnect is computed before the playlist changes: the service is given the new
			// playlist only if it had none or an equivalent of the old one.
			if ("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// the service takes the new playlist unless it plays a different one
				boolean needReconnect = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				// The playlist is passed through the manager's static holder, not through the
				// intent.
				Playlist loadedPlaylist = Audio269650_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistMode;
					// The stored modes override those in the loaded playlist, then the service is
					// synced and the list rebound.
					syncServicePlaylist(playlist);
					bindPlaylistAdapter();
					updateModeIndicators();
					// A freshly loaded playlist is written back to the file right away.
					savePlaylistToFile();
					if (needReconnect)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if ((audioService != null) && (isPlayingThisPlaylist())
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
						startBlink();
				}
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to expanding from the resource arrays.
				expandPlaylist();
			}
			else if ("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean needReconnect = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist expandedPlaylist = Audio269650_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					bindPlaylistAdapter();
					updateModeIndicators();
					if (needReconnect)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops after an expansion even when no playlist came back.
				stopRefreshSpinner();
			}
			else if (!"com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR actions reach here, so PLAYLIST_SAVED is ignored; the status extra is
				// parsed with valueOf and only ERROR_EXPANDING is acted on.
				String pStatus = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
				if (pStatus != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(pStatus);
					switch (status)
					{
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

	/**
	 * Publishes the current playlist through the manager's static setter, then asks the manager to
	 * save it to Audio269650_playlist.json.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269650.PlaylistManager.action.SAVE", null, this, Audio269650_PlaylistManager.class);
		intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269650_playlist.json");
		Audio269650_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Syncs seek bar, times, title and play/pause buttons with the service; the bar is enabled
	 * only while the service plays this playlist.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && (isPlayingThisPlaylist()))
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					// The maximum is the service's duration, so progress values and seek targets
					// share the service's position unit.
					seekBar.setMax(audioService.getDuration());

					// The title is refilled from the service only when the title view was cleared,
					// as onStop and playTrack do.
					if (trackTitleView == null)
						setTitleText(audioService.getNowPlayingText());

					int val = audioService.getPosition();
					if (val != -1)
					{
						seekBar.setProgress(val);
						setTimeCurrentText(TimeFormatter.format(val));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrentText("0:00");
					}

					val = audioService.getDuration();
					if (val != -1)
						setTimeTotalText(TimeFormatter.format(val));
					else
						setTimeTotalText("0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);

				// A new listener is attached on each call; only user drags seek, and only while
				// this playlist is playing, while the time label follows the drag regardless.
				seekBar.setOnSeekBarChangeListener
				(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public final void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if (fromUser && (audioService != null))
							{
								if (isPlayingThisPlaylist())
									audioService.seekTo(progress);
								setTimeCurrentText(TimeFormatter.format(progress));
							}
						}
					}
				);

				// Button visibility follows the service's playing flag.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Without the service playing this playlist the bar is disabled and its other
				// state left as it was.
				seekBar.setEnabled(false);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		    String action = intent.getAction();
			if (!"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action);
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

    /**
     * Mirrors audio service broadcasts in the control bar, but only while the service plays this
     * playlist; broadcasts while it plays another are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
            	if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action))
            	{
            		String stateName = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
            		intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
            		// The STATE extra is parsed with valueOf into a PlaybackState.
            		switch (AudioService.PlaybackState.valueOf(stateName))
            		{
        				// Preparing shows the pause button, stops blinking and zeroes the seek bar
        				// and time.
        				case Preparing:
        				{
        					if (audioService != null)
        						setTitleText(audioService.getNowPlayingText());
        					updatePlayPauseButtons(true);
        					stopBlink();
        					if (seekBar != null)
        						seekBar.setProgress(0);
        					setTimeCurrentText("0:00");
        					break;
        				}
        				case Stopped:
        				{
        					resetSeekBar();
        					updatePlayPauseButtons(false);
        					stopBlink();
                            // On stop the title is cleared unless it already shows the no_track
                            // text.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
        						setTitleText("");
        					break;
        				}
        				// Playing resyncs the seek bar, which restarts the seekUpdater loop.
        				case Playing:
        				{
        					updateSeekBar();
        					updatePlayPauseButtons(true);
        					stopBlink();
        					break;
        				}
        				// Paused shows the play button and starts blinking the current time.
        				case Paused:
        					updatePlayPauseButtons(false);
        					startBlink();
        					break;
        				default:
        					break;
            		}

            		// The list is redrawn after each state change so the rows show the new state.
            		RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
            		if (adapter != null)
            			adapter.notifyDataSetChanged();
            	}
            	else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action))
            	{
            		if (seekBar != null)
            		{
            			// Moves the bar and time to the reported position; a missing extra counts
            			// as 0.
            			int seekPosition = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
            			seekBar.setProgress(seekPosition);
                        setTimeCurrentText(TimeFormatter.format(seekPosition));
            		}
            	}
            	else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            	{
                    String nowPlaying = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                    // Null or empty text becomes no_track; while the service is stopped other text
                    // is blanked unless the title already shows no_track.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0))
                        nowPlaying = getString(R.string.no_track);
                    else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            nowPlaying = "";
                    }
                    setTitleText(nowPlaying);
            	}
            	else if (!"com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)
            			&& "com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action))
            	{
            		// An error replaces the title with its message when one is included;
            		// TRACK_CHANGED is ignored.
            		String errorMessage = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
            		if (errorMessage != null)
            			setTitleText(errorMessage);
            	}
            }
        }
    }

	private void setTimeTotalText(String text)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	/**
	 * Marks index as current, then, if the adapter has an item there and a service exists, hands
	 * the playlist over and sends a play intent for that index.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", index);
			startService(intent);

			// Nulling the title view makes the next updateSeekBar refill the title from the
			// service.
			trackTitleView = null;

			// If the connection was lost, the play intent is also used to bind and
			// onServiceConnected syncs the bar; otherwise the bar is synced now.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
        		updateSeekBar();
			}
		}
	}

	private void setTimeCurrentText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}
}
