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
 * The activity is itself the click listener for the control buttons and the item-click and
 * context-menu listener for the playlist adapter, so every user action on the list or the controls
 * ends up in a method of this class.
 */
public class Audio269646 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable is its only
	 * caller and passes the "material" key.
	 */
	private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();
	private static boolean sRetainedFlag = true;

    protected RecyclerView recyclerView;
    /**
     * savePosition and refreshList use it to store and restore the first fully visible row under
     * the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;

	// Menu
	private boolean refreshInProgress;
	/**
	 * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh entry only while
	 * this is true and removes it otherwise.
	 */
	private boolean needRefreshAction;
	/**
	 * Held so the refresh action view can be expanded or collapsed later; while it is null,
	 * showRefreshProgress records refreshInProgress instead so the spinner can be shown once the
	 * menu exists.
	 */
	private MenuItem refreshMenuItem;

	// Retained/restored
	private boolean retainingInstance = false;

	// Playscreen
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Looked up again by each updateSeekBar call and cleared in onStop, so it is null while the
	 * activity is stopped; the progress runnable and the receivers check for null before touching
	 * it.
	 */
	private SeekBar seekBar;

	/**
	 * Last text given to setTrackTitle, kept even when no title view exists; it is saved in the
	 * instance state and compared with the no_track string to decide whether a stop or a
	 * stopped-state text change should blank the title.
	 */
	private String statusText;

	// Playlist
	private boolean pendingRefresh;
	/**
	 * The playlist shown on this screen; it can be a different object from the service's playlist
	 * even when isSameAs reports them equal, which is why several paths copy one into the other or
	 * adopt the service's object.
	 */
	private Playlist playlist;
	private CacheSession cacheStatus;

	// Track info
	private View trackInfoView;
    /**
     * The trackInfo strings are the content of track-info dialog 2; the task callbacks fill them,
     * onPrepareDialog copies them into the views and hides every section whose value is null or
     * empty, and they are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description; onSaveInstanceState reads it from the
     * live ScrollView and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; a value restored in
     * onCreate marks an interrupted fetch and makes the playlist load with a maximum age of 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Set by the metadata callback on HTTP or bad-HTML errors; hasNewHtml compares stream URIs
     * against it so the same stream is not fetched again. Volatile so a write from any thread
     * becomes visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The running info task, kept so cancelling dialog 3 or destroying the activity can cancel it;
     * the result callbacks reset it to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is meant to be on screen; onPrepareDialog fills the views only when it
     * is set, and both ways of closing the dialog clear it.
     */
    boolean showingTrackInfo;

    // Expandable playlist
    private boolean playlistExpandable;

    // Permissions
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this parks one set-as-sound request while permission
     * screens are up; the code is 1 for ringtone, 2 for notification and 3 for alarm, as mapped in
     * saveTrackAsType, and -1 in either field means nothing is pending.
     */
    private int pendingRequestIndex = -1;

    // Misc
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object reused by showToast; its text is swapped before each show instead of
     * creating a new toast per message.
     */
    private Toast toast = null;
    /**
     * The running cache reconciliation task, started when the cache service connects and cancelled
     * in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; showTrackInfo relies on this to touch dialogs.
     */
    private final Handler handler = new Handler();

	// AudioService
	private boolean serviceBinding = false;
    /**
     * serviceBinding marks a bindService call still waiting for its callback and serviceBound a
     * live connection; onStart checks both so it binds once, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; nearly every
     * control path checks it for null and does nothing or falls back when the service is not
     * there.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects; download, delete and reset actions call it directly
     * when present and otherwise send intents, and some actions are skipped without it.
     */
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The allow flags gate both which set-as and share entries the context menu offers and whether
     * onContextItemSelected honours a selection in those groups.
     */
    private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the toolbar menu instead of
	 * pinning it as an always-shown action.
	 */
	private boolean showShareAction = true;

    /**
     * Tint for play, pause, previous, next, the title and times, and for active shuffle and repeat
     * icons; applyThemeColors may replace this starting value with a theme or swatch colour.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat icons, derived from primaryColor in applyThemeColors
     * when a toolbar theme is found.
     */
    private int secondaryColor = -536870913;
	/**
	 * Last usable swatch colour reported for the toolbar, painted as the background of the music
	 * controls strip.
	 */
	private int toolbarSwatchColor;

	// Misc
    int appLabelRes = -1;
    /**
     * Flipped on each blink tick so the current-time view alternates between visible and invisible
     * while paused.
     */
    private boolean blinkOn = false;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio269646_activity_title);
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
		// The parent screen candidates come from a string array resource rather than being fixed
		// in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent is delegated to the shared static checker.
		return sParentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by
        // askWriteSettingsPermission; other codes pass straight to the superclass.
        switch (requestCode) {
			case 50:
				// The grant is re-read from the system rather than taken from resultCode; if it is
				// now allowed the parked request is retried, otherwise it is dropped by resetting
				// both pending fields to -1.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
						// saveTrackAsType may still have to ask for storage permission, so it
						// re-parks the same request instead of these fields being cleared here.
						saveTrackAsType(pendingRequestCode, pendingRequestIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestIndex = -1;
				}
				break;
			default: break;
		}
        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the whole playlist to the service and asks it to start at the list's
			// current index, or 0 with no playlist; player type 0 is the same value sent when
			// binding in onStart.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					// Commands reach the service as intents carrying the action strings it
					// supplies, sent with startService so the service is started and not only
					// bound.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, previous is a service command;
				// otherwise only the local current index moves and the list is redrawn so the
				// highlighted row follows.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Next mirrors previous: a service command for the playing playlist, otherwise a
				// manual advance of the local index followed by a redraw; with no playlist an
				// error toast is shown.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, and setShuffleMode
				// stores the choice and shows the matching toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step stored
				// and announced with its own toast.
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
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// Context entries encode the action in the group id and the playlist position in the item
		// id, as added by onCreateItemContextMenu; an item id of -1 carries no position and goes
		// to the superclass.
		int listIndex = item.getItemId();
		if (listIndex != -1) {
			int groupID = item.getGroupId();
			switch (groupID) {
				case 1:
					// Groups 1 to 3 set the track as ringtone, notification or alarm sound;
					// without the system write-settings grant the request is parked and the
					// settings screen is offered first, and the same number doubles as the request
					// code later.
					if (allowRingtone) {
						if (canWriteSettings()) {
							saveTrackAsType(1, listIndex);
						} else {
							askWriteSettingsPermission(1, listIndex);
						}
					}
					break;
				case 2:
					if (allowNotificationSound) {
						if (canWriteSettings()) {
							saveTrackAsType(2, listIndex);
						} else {
							askWriteSettingsPermission(2, listIndex);
						}
					}
					break;
				case 3:
					if (allowAlarmSound) {
						if (canWriteSettings()) {
							saveTrackAsType(3, listIndex);
						} else {
							askWriteSettingsPermission(3, listIndex);
						}
					}
					break;
				case 4:
					// Share sends a text/plain SEND intent built by describeTrack, using the
					// listening_to text with the app name when the description comes back empty; a
					// missing item or playlist shows a toast and sends nothing.
					Intent shareIntent = null;
					if (allowShare) {
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(listIndex);
							if (selectedItem != null) {
								String shareText = describeTrack(selectedItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
					break;
				case 6: // Track info
					// Track info stores the item and shows progress dialog 3; onPrepareDialog for
					// that id then starts the fetch that matches the item's type.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(listIndex);
						if (selectedItem != null) {
							selectedItem.type.isLive();
							gettingTrackInfoItem = selectedItem;
							showDialog(3);
						}
					}
					break;
                case 11: // Download song
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        // Only items that report themselves downloadable and are not live streams
                        // are downloaded; with the cache service bound the call is direct,
                        // otherwise a DOWNLOAD intent starts the service with AUTOPLAY set to
                        // true.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                            if (audioCacheService != null) {
                                // The third argument tracks the AUTOPLAY extra of the intent path:
                                // true here, false in the background download below.
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // Download song in background
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        // Same checks as the download above, but with autoplay off on both the
                        // direct and the intent path.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13: // Delete download
                    // Deleting a cached file needs the bound cache service; without it the
                    // selection does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                    break;
                case 14: // Play
                    playTrackAt(listIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // Play and repeat
                    playTrackAt(listIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and both stop entries act only when the selected row is the
                        // service's current item in an equal playlist; other rows are left alone.
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(listIndex);
                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop Playback
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(listIndex);
                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 18: // Stop Playback and reset position
                    if (audioService != null && playlist != null) {
                        // Stop-and-reset seeks the playing item to 0 and clears its saved
                        // progress; for any other row only the saved progress is cleared, which
                        // needs the cache service, and the list is redrawn whenever something
                        // changed.
                        boolean itemChanged = false;
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(listIndex);
                        if (isCurrentItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                            }
                            itemChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                            itemChanged = true;
                        }
                        if (itemChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Reset position
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            // With the cache service bound the saved progress is set to 0
                            // directly; otherwise a DELETE intent for the item's URI is sent to
                            // the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(selectedItem.uri, 0);
                            } else {
                                Intent resetIntent = new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                resetIntent.putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", selectedItem.uri);
                                startService(resetIntent);
                            }
                        }
                    }
                    break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every group that reaches here counts as handled, including selections the allow
			// flags or null checks turned into no action.
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio269646_activity_title);

        // The controls layout must be inflated into the stub before the buttons below are looked
        // up, because a ViewStub's content is not in the view tree until inflate runs.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1, View.NO_ID, leaves the inflated root with whatever id its own
            // layout gives it.
            musicStub.setInflatedId(-1);
            View musicControlsLayout = musicStub.inflate();
            if (musicControlsLayout == null) {
                musicStub.setVisibility(View.GONE);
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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when only item content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getLabelResource(this);
		}

        // True when a track-info fetch was under way before recreation; it forces the playlist
        // load below to use a maximum age of 0.
        boolean firstRun = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState, including the spelling
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) firstRun = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is pushed to the title view straight away, before any service
            // broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared here; refreshList and onServiceConnected start track 0 only while it is set.
        pendingRefresh = false;
        // If the manager is not already loading, the playlist is produced now: an expandable one
        // is requested from the manager's JSON file, any other is built synchronously from the
        // four resource arrays and shown at once.
        if (!Audio269646_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio269646_track_types, R.array.Audio269646_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Age 0 when recovering a track-info fetch or an open dialog, otherwise 86,400,000
				// ms, which is 24 hours; the value goes out as MAX_AGE_MILLISECS on the LOAD
				// intent.
				loadPlaylist(firstRun || showingTrackInfo ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				// The same id string is used when startPlaylistExpand builds its playlist.
				playlistBuilder.id = "Audio269646/playlist_752433_544913_269646";
				Playlist.PlaylistExpander resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio269646_track_files,
						R.array.Audio269646_track_titles,
						R.array.Audio269646_track_descriptions,
						R.array.Audio269646_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Modes come from shared preferences so the built playlist starts with the user's
				// last shuffle and repeat choice.
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// While the manager is still loading, the activity waits for its broadcast; without
			// saved state the expandable and refresh flags are recomputed here, since nothing
			// restored them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio269646_track_types, R.array.Audio269646_track_files);
			}
			// A running expansion shows the refresh spinner, or marks it pending if the menu does
			// not exist yet.
			if (Audio269646_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) lastRotation = defaultDisplay.getRotation();

        // -1 means no body text colour is known yet, so theme text colours are used;
        // onToolbarSwatchReady later repeats this with the swatch's text colour.
        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Two managed dialogs: 2 shows track details and 3 is an indeterminate progress dialog
		// while they load; onPrepareDialog fills 2 and starts the fetch for 3.
		switch (id) {
			case 2: // Show Track Info
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's child views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder ad = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both ways of closing clear the flag, so onPrepareDialog and the
								// saved state stop treating the dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = ad.create();
				break;
			case 3: // Reading Track Info message
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch, forgets the item and
						// removes dialog 3 so the next request builds a fresh one; with no task
						// running, the dialog simply closes.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;
			default: dialog = super.onCreateDialog(id); break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled = false;
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is allowed the share item is pinned to the toolbar with its icon; otherwise
		// it is removed from the inflated menu.
		if (showShareAction) {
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

		// The refresh entry exists only for expandable playlists; if a refresh began before the
		// menu existed, refreshInProgress asks for the spinner to be shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        handled = super.onCreateOptionsMenu(menuInflater, menu, false);

        return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels any info fetch and forgets its item; the services themselves were unbound
		// earlier in onStop, so only the reference is dropped here.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
            {
                // Share prefers what the service is playing, appending the URI for remote items;
                // otherwise it describes the list's current item, and as a last resort it names
                // the app.
                String statusString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackInfo = audioService.getNowPlayingText();
                    // The service's no_track placeholder is treated as no text and is not shared.
                    if (trackInfo != null && trackInfo.length() > 0
                            && !trackInfo.equals(getString(R.string.no_track))) {
                        statusString = getString(R.string.listening_to, trackInfo);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (statusString.length() > 0) {
                            statusString += " ";
                        }
                        statusString += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusString = describeTrack(playlist.getCurrentItem());
                }
                if (statusString.length() == 0) {
                    statusString = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, statusString);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also receives them after
            // the mode is set without a toast.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // The repeat entries are handled only with a playlist present; without one nothing
                // is changed and the superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first because the expansion will replace the list
                // and refreshList scrolls back to it.
                savePosition();
                startPlaylistExpand();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save current position
		savePosition();

		// Set again by onRetainCustomNonConfigurationInstance when the pause is part of a
		// configuration change.
		retainingInstance = false;
    }

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// For dialog 2 each section is filled from its trackInfo field, and heading, divider and
		// text are all hidden when the value is null or empty; for dialog 3 the fetch for the item
		// is started.
		if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        // A track with no title still gets a visible title row, using the
                        // track_has_no_title text.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is applied in a posted runnable because the ScrollView has
                        // not laid out the new text yet, and ScrollView clamps scrollTo to the
                        // current content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream metadata from their URI, other items read tags from a file
            // or an asset descriptor; the callbacks then remove dialog 3 and show dialog 2 filled
            // from the trackInfo fields.
            AudioItem itemToGet = gettingTrackInfoItem;
            if (itemToGet != null) {
                if (itemToGet.type.isLive()) {
                    // A stream whose URI equals lastBadHtml is not fetched again; it shows only
                    // the item's own fields.
                    if (hasNewHtml(itemToGet.uri)) {
                        // The item is written back because the cancel listener or a callback may
                        // have cleared the field since the dialog was requested.
                        gettingTrackInfoItem = itemToGet;
                        MetadataFetchTask task;
                        trackInfoTask = task = new MetadataFetchTask(new TrackMetadataFetchCallback(this, itemToGet));
                        task.execute(itemToGet.uri);
                    } else {
                        // A stream already known to fail is not fetched; showTrackInfo with the
                        // empty result shows only the item's title and description.
                        showTrackInfo(itemToGet, AudioResult.empty());
                    }
                } else {
                    gettingTrackInfoItem = itemToGet;

                    TrackInfoLoadCallback assetCallback = new TrackInfoLoadCallback(this, itemToGet);
                    // Items that are not assets are read by FileInfoTask from the URI; assets need
                    // a file descriptor, opened here on the main thread.
                    if (!itemToGet.isAsset()) {
                        FileInfoTask task;
                        trackInfoTask = task = new FileInfoTask(assetCallback);
                        task.execute(itemToGet.uri);
                    } else {
                        AssetInfoTask task;
                        trackInfoTask = task = new AssetInfoTask(assetCallback);
                        try {
                            String itemPath = itemToGet.uri;
                            // Assets live under the playlist's folder when it has one: folder
                            // "music" and URI "a.mp3" open "music/a.mp3".
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                itemPath = audioFolder + '/' + itemPath;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor; the catch then posts the fallback, which
                            // shows the item's own title and description.
                            AssetFileDescriptor afd = getAssets().openFd(itemPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask(this, itemToGet));
                            }
                        }
                    }
                }
            } else {
                // With no item to fetch, TrackInfoErrorRunnable is posted so it runs after this
                // preparation returns.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the submenu entries matching the stored shuffle and repeat
		// modes are checked.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleModeMenu = shuffleMenuItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleModeMenuItem = shuffleModeMenu.findItem(
						shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeMenuItem != null) {
					shuffleModeMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatModeMenu = repeatMenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Starts at the off entry so an unmatched mode still checks something.
				int menuItemID = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						menuItemID = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemID = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeMenuItem = repeatModeMenu.findItem(menuItemID);
				if (repeatModeMenuItem != null) {
					repeatModeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from saveTrackAsType; a grant runs the parked set-sound request, a
		// denial drops it, and the pending fields are reset afterwards in every case, including
		// unknown codes.
		switch (requestCode) {
			case 1:
                // An empty grantResults array, as when the permission prompt is interrupted,
                // counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
				break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
			default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
		}

        pendingRequestCode = -1;
        pendingRequestIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning from the background, an expandable playlist is re-synced from the manager's
		// recorded status: EXPANDED runs the expansion again, SAVED reloads the file with a
		// 24-hour maximum age.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio269646_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Everything written here is read back in onCreate under the same keys.
		super.onSaveInstanceState(savedInstanceState);

		// Written only when a fetch is pending; onCreate then sees null and does not force an
		// immediate reload.
		if (gettingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the dialog's live ScrollView so the description reopens
		// at the same place after recreation.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read from preferences on every start so a changed setting takes effect when the screen
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			// serviceBinding is set before bindService so another onStart before the connection
			// callback does not bind a second time.
			serviceBinding = true;
			Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// The cache service is bound on each start without the in-flight guard used for the
			// audio service; its callback sets cacheServiceBound.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

        if (audioServiceReceiver == null) {
            // Receives playback state, position, now-playing text, track change and error
            // broadcasts from the audio service.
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
            // Receives the manager's loaded, not-loaded, saved, expanded and error broadcasts for
            // this screen's playlist.
            IntentFilter intentFilter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // With no service yet this only disables the bar; onServiceConnected calls it again once
        // the service is there.
        updateSeekBar();
	}

	@Override
	protected void onStop() {
        super.onStop();
        // An expandable playlist is written back to its JSON file unless the manager is already
        // saving it.
        if (playlistExpandable && !Audio269646_PlaylistManager.isSaving(this)) {
			savePlaylist();
        }
        if (cacheSyncTask != null) {
            // The sync task stops at its next loop check, and onPostExecute skips the redraw once
            // cancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // Detach our existing connection.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping these views makes setTrackTitle and updateSeekBar look them up again after a
        // restart; meanwhile the progress runnable sees a null seek bar and stops rescheduling
        // itself.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        stopBlinking();
    }

	@Override
	protected void onToolbarSwatchReady(int primaryColorValue, int bodyTextColorValue) {
		// -1 means no swatch colour; a real one becomes the controls strip background, and in both
		// cases the theme colours are reapplied with the given text colour.
		if (primaryColorValue != -1) {
			toolbarSwatchColor = primaryColorValue;
			LinearLayout musicControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(bodyTextColorValue);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    public void onItemClick(int pos) {
        int index = pos;
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Each entry's group id names the action and its item id is the row position, matching the
        // switch in onContextItemSelected; nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem selectedItem = playlist.getItem(pos);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // The track-info entry is offered only when the row's item could be read.
                menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without telephony, matching the check in
            // setTrackAsSound.
            if (allowRingtone && hasPhoneService()) {
                menu.add(1, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing at this time
            } else if ("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action)) {
                // nothing at this time
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds a playlist equal to this screen's,
            // so playback of another list does not move these controls.
            if (!isPlayingCurrentPlaylist()) {
                // Ignore
                return;
            }

            if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
                intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not a PlaybackState name, so
                // every STATE_CHANGED broadcast must carry a valid one.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
                switch (playerState) {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // Preparing shows the new track's title and resets progress to zero before the
                    // first position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped a real text is
                // replaced by an empty title unless no_track is already on screen.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing at this time
            } else if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title; an ERROR broadcast without one
                // leaves it as it is.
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
     * Applies the manager's results: a loaded or expanded playlist replaces the shown one, a
     * failed load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old playlist before it is replaced: true when the service
				// has no playlist or one equal to the current list.
				final boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Carry the current repeat and shuffle modes over to the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the playlist over through a static slot; null means there is
				// nothing to apply.
				Playlist loadedPlaylist = Audio269646_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The loaded list keeps the modes in force now rather than those saved with
					// it.
					playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshList so any current index carried over from the service
                    // is in place when the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // A service paused on this playlist resumes the blinking time display after
                    // the swap.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
			} else if ("com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When loading fails, the playlist is expanded from the resource arrays instead,
                // which also shows the spinner.
                startPlaylistExpand();
            } else if ("com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Carry the current repeat and shuffle modes over to the expanded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio269646_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not an expanded playlist was available.
                hideRefreshProgress();
            } else if ("com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing at this time
            } else if ("com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default: break;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist on a worker thread and brings each item's cache record in line with the
     * files on disk and with what the service is doing; the result says whether anything changed,
     * so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Set by the creator before execute; the worker reads the activity's playlist and both
         * service references through it.
         */
        Audio269646 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean updateUI = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadOnPlayEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist the current item is
                    // AudioItem.empty(), and every use of isCurrentItem below is paired with
                    // isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();

                    // The loop checks isCancelled at each step so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A record marked downloaded is reset when caching is off or its
                                // file is gone from disk.
                                if (cacheItem.downloaded && (!cachingEnabled || !activity.hasCachedFile(itemUri))) {
                                    activity.audioCacheService.setDownloaded(itemUri, false);
                                    updateUI = true;
                                }
                                CacheItem.CacheState cacheItemStatus = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live are started in the background with autoplay off.
                                if (downloadOnPlayEnabled && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheItemStatus == CacheItem.CacheState.PLAYING
                                        || cacheItemStatus == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming that is not the
                                    // service's current item is set to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        updateUI = true;
                                    }
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        updateUI = true;
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        updateUI = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are checked.
                    int numItems = activity.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.downloaded && (!cachingEnabled || !activity.hasCachedFile(itemUri))) {
                                    activity.audioCacheService.setDownloaded(itemUri, false);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updateUI);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updateUI) {
            // No redraw after cancellation, when nothing changed, or when the list view is gone.
            if (!isCancelled() && updateUI && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	private void updateSeekBar()
	{
        // Refreshes the bar, times, title and play/pause buttons from the service; seeking is
        // enabled only while the service plays this playlist, and the bar is disabled otherwise.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
		{
            if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					// A position of -1 shows as zero; a duration of -1 shows a total of "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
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
						// While playing, progressUpdater is scheduled one second later and keeps
						// itself going from there.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A user drag seeks the service only for this playlist, while the time label
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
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
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

    private static String getAnalyticsEvent() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
	 * Save list position and player state to preferences
	 */
	private void savePosition()
	{
		if (layoutManager != null) {
			int index = 0;
			// The first fully visible row, or 0 when none is fully visible and -1 comes back, is
			// what refreshList scrolls back to.
			int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (savedIndex != -1) index = savedIndex;

			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null) {
				SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state is stored by enum name next to the current track
                        // index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
			}
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// A service that was paused before the screen appeared starts the blinking time
			// display at once.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() != 0) {
					// Service already has a playlist.
					if (playlist.isSameAs(newPlaylist)) {
						// Taking the service's own object means index and playback state changes
						// are shared between the list and the service from here on.
						playlist = newPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // Service has no playlist. Give it ours.
                    audioService.setPlaylist(playlist);
                    // The service is given the list with autoplay off, so handing it over does not
                    // start playback.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// On connect it selects this screen's cache file, then starts a CacheSyncTask to bring
			// the list's cache states in line.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("Audio269646_cache.dat");
			// Bring the cache states of the playlist's items in line with the selected cache
			cacheSyncTask = new CacheSyncTask();
			// The activity reference is set before execute because the worker reads it straight
			// away.
			cacheSyncTask.activity = Audio269646.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
            cacheStatus = null;
        }
	};

	// Blink the current time view while paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			// Each tick flips visibility; stopBlinking stops the timer and makes the view visible
			// again so it never stays hidden.
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself one second later only while the service is playing, so a pause, a
			// stop or a cleared seek bar ends the chain.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    private void setCurrentTime(String timeString)
	{
		// The view is looked up once and cached; onStop does not clear this one.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setTrackTitle(String title)
	{
		// Stored even when no title view exists, so the text still reaches the saved state.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatEnum)
	{
		// ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
		// differ by tint, secondary for off and primary for all.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatEnum)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleEnum)
	{
		// SHUFFLE keeps the current drawable and only tints it primary; other modes reset the
		// shuffle drawable and tint it secondary.
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (shuffleEnum)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
			}
		}
	}

	private void savePlaylist()
	{
		// Puts the playlist into the manager's static slot before sending SAVE for
		// Audio269646_playlist.json, the same file that loading and expanding use.
		Intent serviceIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.action.SAVE", null, this, Audio269646_PlaylistManager.class);
		serviceIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269646_playlist.json");
		Audio269646_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void startPlaylistExpand()
	{
		// Builds a playlist with no tracks added here, carrying id, source, modes and class name,
		// places it in the manager's slot, and asks the manager to fill it from the four resource
		// arrays and save the result; the spinner shows until PLAYLIST_EXPANDED or an ERROR
		// arrives.
		Intent serviceIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269646_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.id = "Audio269646/playlist_752433_544913_269646";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.className = getClass().getName();
		Audio269646_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		serviceIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269646_track_files);
		serviceIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269646_track_titles);
		serviceIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269646_track_descriptions);
		serviceIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269646_track_types);
		serviceIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269646_playlist.json");
		serviceIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		showRefreshProgress();
	}

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created on first use and later only given the new playlist, so scroll
            // state and view holders are kept across reloads.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269646));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                // Scrolls back to the row stored by savePosition, or the top when none was saved.
                int index = sharedPref.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(index);
            }

            // A pending refresh starts track 0 only if the service is stopped, or paused on a
            // different playlist; the flag is cleared whether or not it played.
            if (pendingRefresh && playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSameAs(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    // Moves the service's current position over to the new playlist and hands it to the service.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service already holds this activity's own playlist object, no position
                // is carried over and only the playback state is copied.
                if (!currentPlaylist.isSameInstance(playlist)) {
                    if (!currentPlaylist.isSameAs(loadedPlaylist)) {
                        // Different playlist. Leave the service alone.
                        return;
                    }
                    // Same playlist, different content. Try to preserve position in playlist.
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's index is kept only if its item there is the service's current
                    // item; otherwise that item is looked up in the new list, first with indexOf
                    // and then by URI, so a track that moved from position 4 to 2 is found at 2.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded playlist's own current
                    // index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service always ends up holding the new list here, unless a different playlist
            // returned early above.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		// The stored REPEAT_MODE name wins, defaulting to OFF; valueOf throws
		// IllegalArgumentException for a stored name that is not a constant, and the playlist,
		// service and OFF fallbacks apply only when no preferences object comes back.
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// Applies the mode to the service and the local list, redraws the icon and stores the
		// name, so getRepeatMode returns it from now on; a null or empty message shows no toast.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
            showToast(toastMessage);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		// Same lookup as getRepeatMode but under the "PLAYLIST_MODE" key with a SEQUENTIAL
		// default.
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // Switching to SHUFFLE reshuffles the local list, and the service's list too when it is
        // not already in the local list's order or there is no local list.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isCurrentPlaylist = playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true;
                if (isCurrentPlaylist) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				// Stored by enum name so getShuffleMode can read it back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
            showToast(toastMessage);
        }
    }

	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks the manager to load Audio269646_playlist.json, passing the accepted age in
		// milliseconds; PlaylistManagerReceiver handles the loaded and not-loaded outcomes.
		Intent serviceIntent = new Intent("com.velvavo.lgusndapplroffln.Audio269646.PlaylistManager.action.LOAD",
										  null,
										  this,
										  Audio269646_PlaylistManager.class);
		serviceIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269646_playlist.json");
		serviceIntent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(serviceIntent);
	}

	private void showTrackInfo(final AudioItem audioItem, final AudioResult audioResult) {
		// Clears the fetch state at once and posts the dialog change to the main-thread handler,
		// so it can be called from a task callback; the posted code swaps dialog 3 for dialog 2.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// AudioResult.empty() marks a result with no stream metadata. Only a real
					// result adds the listener and bitrate block.
					if (audioResult != null && audioResult != AudioResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						if (audioResult.getSongTitle().length() > 0) {
							// A stream song title is appended after a blank line, so "Radio One"
							// with song "Some Song" becomes "Radio One", a blank line, then "Some
							// Song".
							trackInfoTitle = audioItem.title + lineSeparator
									+ lineSeparator + audioResult.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// A status of 0 reads as offline and anything else as online; current and
						// unique listeners, peak, maximum and bitrate follow on separate lines.
						trackInfoShoutcast = (audioResult.status != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ lineSeparator + getString(R.string.metadata_current_listeners,
								audioResult.currentListeners, audioResult.uniqueListeners)
								+ lineSeparator + getString(R.string.metadata_peak_listeners,
								audioResult.peakListeners)
								+ lineSeparator + getString(R.string.metadata_max_listeners,
								audioResult.maxListeners)
								+ lineSeparator + getString(R.string.metadata_bitrate,
								audioResult.bitrate);
					} else {
						trackInfoTitle = audioItem.title;

						trackInfoShoutcast = "";
					}

					// Stream items have no artist, album or year rows, so those sections are
					// hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

    private String describeTrack(AudioItem selectedItem) {
        // Builds "title (artist, album, year)" from the parts present, adds the URI for remote
        // items, and wraps the result in listening_to; title "Song", album "LP", no artist and
        // year "1999" give "Song (LP, 1999)". With no title the URI alone is used, and with
        // neither an empty string is formatted.
        String statusString = "";
        if (selectedItem != null) {
            String trackTitle = selectedItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artistName = selectedItem.artist;
                String albumName = selectedItem.album;
                String year = selectedItem.year;
                boolean haveArtistName = (artistName != null && artistName.length() > 0);
                boolean haveAlbumName = (albumName != null && albumName.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                boolean haveDetails = haveArtistName || haveAlbumName || haveYear;
                String trackDetails = "";
                if (haveDetails) {
                    trackDetails = " (";
                    if (haveArtistName) {
                        trackDetails += artistName;
                        if (haveAlbumName) {
                            trackDetails += ", " + albumName;
                        }
                        if (haveYear) {
                            trackDetails += ", " + year;
                        }
                    } else if (haveAlbumName) {
                        trackDetails += albumName;
                        if (haveYear) {
                            trackDetails += ", " + year;
                        }
                    } else if (haveYear) {
                        trackDetails += year;
                    }
                    trackDetails += ")";
                }

                statusString = trackTitle + trackDetails;
                if (selectedItem.isRemote()) {
                    if (statusString.length() > 0) {
                        statusString += " ";
                    }
                    statusString += selectedItem.uri;
                }
            } else {
                String url = selectedItem.uri;
                if (url != null && url.length() > 0) {
                    statusString = selectedItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, statusString);
    }

    private void setTrackAsSound(int listIndex, int type) {
        // Needs mounted external storage, a valid index and a non-live item, and refuses the
        // ringtone type without telephony; otherwise the item, the playlist folder and the
        // RingtoneManager type are sent to SetRingtoneService, and each failure shows its own
        // toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(listIndex)
                        ? playlist.getItem(listIndex) : null;
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", item);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int type) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: typeName = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: typeName = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: typeName = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private void saveTrackAsType(int requestCode, int listIndex) {
        // Parks the request, then either asks for WRITE_EXTERNAL_STORAGE, showing a rationale
        // dialog first when the system advises one, or with the permission already held runs
        // setTrackAsSound at once and clears the request; the permission request reuses the code 1
        // to 3 so onRequestPermissionsResult knows the sound type.
        pendingRequestCode = requestCode;
		pendingRequestIndex = listIndex;

		boolean hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		if (!hasWriteExternalStoragePermission)
		{
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (!showRationale)
			{
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			else
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses pendingRequestCode, which still holds the request
										// code while the dialog is up.
										ActivityCompat.requestPermissions(Audio269646.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // No, or any other button, drops the parked request, as
                                        // does cancelling the dialog.
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            }
        } else {
            switch (requestCode) {
                case 1: setTrackAsSound(listIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setTrackAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setTrackAsSound(listIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    private void playTrackAt(int listIndex) {
        // Moves the local current index, hands the list to the service with autoplay off and sends
        // a play command for that index; without a service, or with no item at that row, nothing
        // is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = playlistAdapter != null ? playlistAdapter.getItem(listIndex) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", listIndex);
                startService(intent);
                // Clearing the cached title view makes updateSeekBar look it up again and show the
                // now-playing text.
                trackTitleView = null;
                // If the connection is not live, the same play intent is used to bind; otherwise
                // the seek bar is refreshed straight away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void applyThemeColors(int bodyTextColor) {
        // Without a given color, the controls take the toolbar theme's text colors.
        if (bodyTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = bodyTextColor;
        }
        // Secondary starts equal to primary and is derived from it only when a toolbar theme is
        // found.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Play, pause, previous, next and the texts take the primary tint; shuffle and repeat take
        // the secondary one until their update methods recolour them.
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(primaryColor);
        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(primaryColor);
        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(primaryColor);
    }

    // Returns true if another getMetadata operation should be performed.
	boolean hasNewHtml(String html) {
		// With lastBadHtml holding URI A, URI A gives false and URI B gives true; a null URI gives
		// false.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean canWriteSettings() {
		boolean result = true;

		// Below Android 6.0 writing system settings needs no runtime grant, so the result stays
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
        }

		return result;
	}

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // No TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshProgress() {
        // With the menu item present its action view is expanded now; otherwise refreshInProgress
        // is set so onCreateOptionsMenu shows it once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // The pending flag is cleared whether or not the item existed, so a spinner requested
            // earlier is not shown later.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

	private void askWriteSettingsPermission(int requestCode, int listIndex) {
        // Parks the request and offers the system write-settings screen for this package; the
        // outcome returns through onActivityResult with code 50, while No or cancelling drops the
        // request.
        pendingRequestCode = requestCode;
		pendingRequestIndex = listIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								{
									Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
									intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
									startActivityForResult(intent, 50);
								}
								break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String permissionMessage,
									  DialogInterface.OnClickListener btnListener,
									  DialogInterface.OnCancelListener dialogCancel) {
        // Yes and No share one listener, which tells them apart by the which argument.
        android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(permissionMessage)
                .setPositiveButton(android.R.string.yes, btnListener)
				.setNegativeButton(android.R.string.no, btnListener)
                .setOnCancelListener(dialogCancel);
        adb.create().show();
    }

    private void showToast(String toastMessage) {
        // Null or empty messages are ignored; otherwise the shared toast is created once and shown
        // with the new text.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only when playing and the service holds
        // this playlist.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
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

    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds a playlist equal to this one, whatever its playback state.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean hasCachedFile(String uri) {
        // Checks whether the cache service's path for the URI exists on disk; false without the
        // service or for a null or empty URI.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void resetSeekBar() {
        // Resets the bar to zero and the time to "0:00"; the bar is looked up again if onStop
        // cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

	/**
	 * Callback receiving the result of fetching information about a track.
	 */
	static final class TrackMetadataFetchCallback implements MetadataFetchTask.ResultListener {
		final Audio269646 activity;
		final AudioItem item;

		TrackMetadataFetchCallback(Audio269646 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(AudioResult result) {
			// Both outcomes go through showTrackInfo, which posts the dialog swap to the main
			// thread.
			activity.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String html, int error) {
			// HTTP and bad-HTML errors store the html argument in lastBadHtml, which hasNewHtml
			// compares with stream URIs; other error codes change nothing.
			switch (error) {
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_BAD_HTML:
				activity.lastBadHtml = html;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Fills the dialog fields from a file or asset tag result and shows dialog 2 at once; a null
	 * result leaves artist, album and year empty, and the stream section is empty for these items.
	 */
	static final class TrackInfoLoadCallback implements TrackInfoListener {
		final Audio269646 activity;
		final AudioItem item;

		TrackInfoLoadCallback(Audio269646 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(AudioResult trackInfo) {
			activity.removeDialog(3);
			activity.trackInfoTask = null;
			activity.trackInfoTitle = item.title;
			if (trackInfo != null)  {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.gettingTrackInfoItem = null;
			activity.showDialog(2);
		}

	}

	/**
	 * Posted when the asset cannot be opened; shows dialog 2 with only the item's own title and
	 * description.
	 */
	static final class TrackInfoFallbackTask implements Runnable {
		final Audio269646 activity;
		final AudioItem item;

		TrackInfoFallbackTask(Audio269646 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			activity.trackInfoTask = null;
			activity.gettingTrackInfoItem = null;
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
