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
 * The activity owns a playlist field that can differ from the playlist the service is playing, so
 * nearly every handler first checks isPlayingCurrentPlaylist before touching playback controls. It
 * is its own click listener for the control buttons and its own item and context-menu listener for
 * the playlist rows.
 */
public class Audio269482 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
  /**
   * The constructor only sets starting values and builds the callback objects. Because the same
   * ServiceConnection instances are passed to both bindService and unbindService, they are created
   * once here rather than per bind.
   */
  public Audio269482() {
    // -1 marks that the label resource has not been looked up yet; onCreate replaces it once.
    appLabelRes = -1;
    // -1 in both pending fields means no permission request is in progress; every path that
    // finishes or abandons a request resets them to -1.
    pendingPermissionRequest = -1;
    pendingPermissionPosition = -1;
    podcastPreferenceMode = PlayerType.STREAM;

    toast = null;
    // Starting tint values; applyColors, called at the end of onCreate and again from
    // onToolbarSwatchReady, can replace both.
    primaryColor = -536870913;
    secondaryColor = -536870913;
    serviceBound = false;
    serviceBindRequested = false;

    ringtoneAllowed = true;
    notificationSoundAllowed = true;
    alarmSoundAllowed = true;
    shareAllowed = true;
    shareMenuVisible = true;
    blinkVisible = false;
    // A Handler built with no arguments attaches to the looper of the thread that runs the
    // constructor, which for an activity is the main thread, so work posted to mainHandler runs on
    // the UI thread.
    mainHandler = new Handler();
    displayRotation = -1;
    // Connection for the playback service: on connect it pulls the AudioService out of the
    // binder's serviceRef and reconciles the two playlists before refreshing the UI.
    ServiceBinding = new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
        audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        serviceBound = true;
        updatePlaybackUi();
        // A paused service is shown by blinking the elapsed-time label; the Playing and Stopped
        // broadcasts stop the blinking again.
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (blinkTask != null)
            blinkTask.start();
        }
        // When the service has no playlist yet it receives this one; when it already holds an
        // equal playlist, the activity adopts the service's instance so both sides share one
        // object and later index changes are seen by each.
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
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistRecycler.getAdapter();
            if (playlistAdapter != null)
              playlistAdapter.setPlaylist(servicePlaylist);
          }
          // A pending refresh asks for playback from the first track once the service exists; the
          // flag is cleared so this happens only once.
          if (refreshPending) {
            playTrack(0);
            refreshPending = false;
          }
        }
        // The indicators are driven by the stored preferences, not by the playlist that was just
        // synchronised.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        serviceBound = false;
      }
    };
    // Each tick of the blink timer flips the elapsed-time label. With blinkVisible false the first
    // tick hides the label and sets the flag to true, the next tick shows it and sets it back to
    // false, and so on.
    blinkTask = new BlinkTimer(new Runnable() {

      @Override
      public final void run() {
        if (timeCurrentView != null) {
          if (blinkVisible)
            timeCurrentView.setVisibility(View.VISIBLE);
          else
            timeCurrentView.setVisibility(View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
    });
    // Connection for the cache service. selectCache must run before the reconcile task starts,
    // because that task reads cache entries through audioCacheService.
    cacheServiceBinding = new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        cacheServiceBound = true;
        audioCacheService.selectCache("Audio269482_cache.dat");
        // Bring the cache states of the playlist's items in line with the loaded index
        cacheStatusTask = new CacheStateTask();
        cacheStatusTask.activity = Audio269482.this;
        cacheStatusTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        cacheServiceBound = false;
        cacheClient = null;
      }
    };
    // Progress poller: it copies the service position into the seek bar and time label, then
    // reposts itself one second later only while the service still reports playing, so it stops on
    // its own after a pause or stop.
    seekUpdater  =  new Runnable() {

      @Override
      public final void run() {
        if (audioService != null && seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has no position to report; the label then reads
          // 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(seekUpdater, 1000L);
        }
      }
    };
  }

  /**
   * Builds the share text for a track as "title (artist, album, year)", listing only the parts
   * that are present and separating them with commas. For example, title "Song", no artist, album
   * "Live" and year "1999" give "Song (Live, 1999)". A remote item also gets its URI appended
   * after a space. With no title the URI alone is used, and a null item gives an empty name; the
   * result is always passed through the listening_to string format.
   */
  private String getListeningToText(AudioItem audioItem) {
    String itemTitle;
    if (audioItem != null) {
      itemTitle = audioItem.title;
      if (itemTitle != null && itemTitle.length() > 0) {
        String itemArtist = audioItem.artist;
        String itemAlbum = audioItem.album;
        String itemYear = audioItem.year;
        // hasArtist tests whether an artist is present.
        boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
        boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
        boolean hasYear = itemYear != null && itemYear.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          // The opening parenthesis is added only when at least one detail exists, so a bare title
          // never ends up with empty brackets.
          String titleWithDetails = itemTitle + " (";
          if (hasArtist) {
            titleWithDetails = titleWithDetails + itemArtist;
            if (hasAlbum) {
              titleWithDetails = titleWithDetails + ", " + itemAlbum;
            }
            if (hasYear) {
              titleWithDetails = titleWithDetails + ", " + itemYear;
            }
          } else if (hasAlbum) {
            titleWithDetails = titleWithDetails + itemAlbum;
            if (hasYear) {
              titleWithDetails = titleWithDetails + ", " + itemYear;
            }
          } else if (hasYear) {
            titleWithDetails = titleWithDetails + itemYear;
          }
          itemTitle = titleWithDetails + ")";
        }
        // The URI is appended only on the branch that had a title; when the title was empty the
        // URI is already the whole text.
        if (audioItem.isRemote()) {
          if (itemTitle.length() > 0) {
              itemTitle =   itemTitle + " ";
          }
            itemTitle =  itemTitle + audioItem.uri;
        }
      } else {
        String itemUri = audioItem.uri;
        if (itemUri != null && itemUri.length() > 0) {
          itemTitle = audioItem.uri;
        } else {
          itemTitle = "";
        }
      }
    } else {
      itemTitle = "";
    }

    return    getString(R.string.listening_to, itemTitle);
  }

  /**
   * Second step of the set-as-sound flow. The request type and track index are stored first so the
   * asynchronous permission callback, which receives only a request code, can finish the job. With
   * the permission already granted it acts at once; otherwise it either explains the request in a
   * dialog or asks the system directly.
   */
  private void requestStoragePermission(int requestType, int trackIndex) {
    pendingPermissionRequest = requestType;
    pendingPermissionPosition = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The stored request type doubles as the permission request code, so
                // onRequestPermissionsResult can switch on it to find the sound type.
                ActivityCompat.requestPermissions(Audio269482.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
                break;

              default:
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
          }
        });
      } else {
        // Same convention as the dialog path: the request code equals the request type, 1, 2 or 3.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
      }
    } else {
      // Request types map to the sound-type flags that getTypeName understands: 1 stays 1
      // (ringtone), 2 stays 2 (notification sound), and 3 becomes 4 (alarm sound). For example,
      // request 3 for track 5 calls setAsSound(5, 4).
      switch (requestType) {
        case 1:
          setAsSound(trackIndex, 1);
          break;

        case 2:
          setAsSound(trackIndex, 2);
          break;

        case 3:
          setAsSound(trackIndex, 4);
          break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionPosition = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age it
   * may have. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
   * the latter makes PlaylistManagerReceiver expand the playlist from resources instead.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.action.LOAD", null, this, Audio269482_PlaylistManager.class);
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269482_playlist.json");
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

    /**
     * Final step of the track-info flow. It clears the running task and the pending item at once,
     * then on the main thread closes the progress dialog (3), fills the trackInfo fields and opens
     * the info dialog (2), whose content onPrepareDialog builds from those fields.
     */
    private void showTrackInfo(AudioItem item, AudioResult metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null)
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // Stream statistics are written only for a non-null result that is not the
                    // same object as AudioResult.empty(); the comparison is by reference.
                    if (metadata != null && metadata != AudioResult.empty()) {
                        String title = item.title;
                        // A stream's current song title goes on its own paragraph under the item
                        // title, separated by two line separators.
                        if (metadata.getSongTitle().length() > 0)
                            title = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        trackInfoTitle = title;
                        int curListeners = metadata.currentListeners;
                        int maxListeners = metadata.maxListeners;
                        int uniqueListeners = metadata.uniqueListeners;
                        int peakListeners = metadata.peakListeners;
                        int kbitsPerSec = metadata.bitrate;
                        int isStreamInfoOnline = metadata.status;
                        // The order of lines in the stream statistics is: status, current and
                        // unique listeners, peak, maximum, then bitrate.
                        trackInfoShoutcast = ((isStreamInfoOnline != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(curListeners), Integer.valueOf(uniqueListeners)) + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(peakListeners)) + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(maxListeners)) + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(kbitsPerSec)));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those three sections of the dialog.
                    trackInfoArtist = "";

                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog opens scrolled to the top; only a restored instance state sets
                    // another offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

  /**
   * Applies a shuffle mode to the activity's playlist and to the service's playlist. When both
   * fields point at one instance it is shuffled only once, by the first block. The mode name is
   * stored under PLAYLIST_MODE, the key getShuffleMode reads, and commit writes it synchronously
   * before the toast is shown.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist currentPlaylist = null;
    if (audioService != null)
      currentPlaylist = audioService.getPlaylist();
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !currentPlaylist.isSameInstance(playlist)))
        currentPlaylist.shuffle();
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * SHUFFLE keeps the current icon and tints it with the primary colour; every other mode resets
   * the standard shuffle icon and tints it with the dimmer secondary colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
      switch (shuffleMode) {
        case SHUFFLE:
          imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

          break;

        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon, with
   * the primary tint marking ALL_TRACKS as active and the secondary tint marking OFF.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
      switch (repeatMode) {
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
  }

  /**
   * Applies a repeat mode to the service and to the local playlist, redraws the indicator, and
   * stores the mode name under REPEAT_MODE, the key getRepeatMode reads. A null or empty message
   * shows no toast, which the options-menu path relies on.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * The same click listener serves both Yes and No, so callers tell them apart by the button
   * constant; the cancel listener covers back presses and taps outside the dialog.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only when the service is playing and holds this activity's playlist; in
   * every other case the play button shows. Exactly one of the two is visible after each call.
   * Both buttons are looked up lazily and cached.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = false;
    if (playing && isPlayingCurrentPlaylist())
      showPause = true;
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * A cached copy counts as present only when the cache service is bound, the URI is non-empty,
   * and the file at the path the cache service derives for that URI exists.
   */
  private boolean isCachedFilePresent(String uri) {
    return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
  }

  /**
   * Returns true for any non-null URI other than the one last recorded as unusable, so a bad
   * stream page is not fetched twice in a row; a null URI gives false.
   */
  private boolean isNewHtml(String uri) {
    return  uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * First step of the set-as-sound flow when the app may not write system settings. Yes opens the
   * system write-settings screen for this package with request code 50, and onActivityResult then
   * resumes with the stored type and index; No or cancel abandons the request.
   */
  private void requestWriteSettings(int requestType, int trackIndex) {
    pendingPermissionRequest = requestType;
    pendingPermissionPosition = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
            startActivityForResult(intent, 50);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
            break;

          default:
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {

      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
      }
    });
  }

  // Moves the service to the given playlist, keeping its current track where the playlists match.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Order matters here: the playlist's prepare step runs before any index lookup on either
        // playlist.
        Playlist.prepare();
        // This runs unless the service already holds this very playlist instance. If it does, the
        // current index is left untouched and only the player state is copied across.
        if (servicePlaylist != newPlaylist) {
          // A playlist with different content makes the method return early without handing it to
          // the service, so the service keeps playing its own list.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's current index is trusted only while it still points at the item the
          // service is playing. Otherwise the item is searched in the new playlist first by item
          // and then by URI. For example, if the service plays "b.mp3" and its index is stale, a
          // new playlist [a, b, c] gives index 1.
          int index = servicePlaylist.getCurrentIndex();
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
          // An index of -1 or any other invalid value leaves the new playlist's own current index
          // unchanged.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // A service with no playlist at all skips the matching above and simply receives the new
      // one.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

    /**
     * One Toast instance is reused, so a quick series of messages replaces the visible text
     * instead of queueing a toast for each.
     */
    private void showToast(String message)  {
        if (message != null && message.length() > 0)  {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)  {
                toast.setText(message);
                toast.show();
            }
        }
    }

  /**
   * Works out the two tint colours and applies them to the player controls. An argument of -1
   * means no swatch colour was supplied, and the primary text colour of the toolbar theme is used.
   * The secondary colour, used for the shuffle and repeat indicators, starts equal to the primary
   * and is replaced by the theme's secondary text colour whenever a toolbar theme attribute
   * resolves.
   */
  private void applyColors(int swatchColorValue) {

    if (swatchColorValue == -1)  {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
        primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
    } else {
      primaryColor = swatchColorValue;
    }
    secondaryColor = primaryColor;
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0)
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(primaryColor);
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(primaryColor);
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(primaryColor);
  }

    /**
     * Hands one track to SetRingtoneService once the checks pass: external storage must be
     * mounted, a playlist must exist, the index must be valid, the track must not be a live
     * stream, and a ringtone (type 1) needs a device with telephony. Each failed check shows its
     * own long toast, named by getTypeName where the message needs the sound type.
     */
    private void setAsSound(int trackIndex, int ringtoneTypeflag) {
        if("mounted".equals(Environment.getExternalStorageState()))  {
            if (playlist != null)   {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive())    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneTypeflag)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneTypeflag == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else  {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", ringtoneTypeflag);
                        startService(intent);
                    }
                } else  {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else  {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                    getTypeName(ringtoneTypeflag)
            }), Toast.LENGTH_LONG).show();
        }
    }

  private void setTotalTime(String time) {
    if (timeTotalView == null)
      timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null)
      timeTotalView.setText(time);
  }

  /**
   * Starts playback of one row. The playlist cursor moves first, then the service receives this
   * playlist and a play intent carrying the index. The item is read from the adapter, so
   * playlistRecycler must already be set up, as onCreate does. If the service is not bound yet,
   * the play intent is reused to bind it and the connection callback refreshes the UI.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);
    PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistRecycler.getAdapter();
    AudioItem audioItem = null;
    if (playlistAdapter != null)
      audioItem = playlistAdapter.getItem(trackIndex);
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Dropping the cached title view makes updatePlaybackUi, which sets the title only when this
      // view is null, write the new track's now-playing text.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, ServiceBinding, 1);
      } else {
        updatePlaybackUi();
      }
    }
  }

  private void setCurrentTime(String time) {
    if (timeCurrentView == null)
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null)
      timeCurrentView.setText(time);
  }

  /**
   * Always returns "audio_event": the fixed word is lower-cased and given the suffix.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

    /**
     * Maps sound-type flags 1, 2 and 4 to their display names. Any other value throws
     * IllegalArgumentException, so callers must pass only those three flags.
     */
    private String getTypeName(int soundType)  {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);

            case 4:
                return getString(R.string.alarm_sound);

            case 2:
                return getString(R.string.notification_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

  /**
   * statusText mirrors the visible title, so it survives recreation through the saved state and
   * lets the service receiver test whether "no track" is shown.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * Rebuilds the playlist from the resource arrays through the playlist manager. A playlist
   * carrying only the id, modes and class name is handed to the manager through its static setter
   * before the service starts; the resource ids of the four track arrays travel in the intent, and
   * the result is saved after expanding. The refresh spinner runs until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING broadcast stops it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269482_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.id = "Audio269482/playlist_752433_544913_269482";
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.className = getClass().getName();
    Audio269482_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269482_track_files);
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269482_track_titles);
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269482_track_descriptions);
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269482_track_types);
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269482_playlist.json");
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }

    /**
     * Shows the current playlist in the list. The adapter is created the first time, with this
     * activity as both click and context-menu listener, and later calls only swap the playlist.
     * The scroll position saved by savePreferences is restored afterwards. A pending refresh
     * starts the first track when the service is stopped, or paused on a different playlist.
     */
    private void refreshPlaylistView()  {
        if (playlistRecycler != null)   {
            if (playlistRecycler.getAdapter() == null)  {
                playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269482));
            } else   {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                if (playlistAdapter != null)   {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedPreferences = getPreferences(0);
            if (sharedPreferences != null)   {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (playlistLayoutManager != null)   {
                    playlistLayoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The stored preference wins whenever preferences are available, defaulting to OFF; the
     * playlist and service are consulted only when the preferences object is null. valueOf needs
     * the stored text to be an exact RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode res;
        SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (sharedPreferences != null) {
            res = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {

            if (playlist != null) {
                res = playlist.repeatMode;
            } else if (audioService != null) {
                res = audioService.getRepeatMode();
            } else {
                res = Playlist.RepeatMode.OFF;
            }
        }

        return res;
    }

    /**
     * Same rule as getRepeatMode: the PLAYLIST_MODE preference wins, defaulting to SEQUENTIAL, and
     * the playlist and service are fallbacks only when preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode res;
        SharedPreferences sharedPreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (sharedPreferences != null) {
            res = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            if (playlist != null) {
                res = playlist.shuffleMode;
            } else if (audioService != null) {
                res = audioService.getShuffleMode();
            } else {
                res = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return res;
    }

  /**
   * Stores the first fully visible row under listIndex, using 0 when no row is fully visible (-1),
   * together with the playlist's playback state and current index. Nothing is written before the
   * layout manager exists.
   */
  private void savePreferences() {
    if (playlistLayoutManager != null) {
      int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences sharedPreferences = getPreferences(0);
      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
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
   * True only when both the service and the playlist exist and their contents match by isSameAs;
   * identical instances are not required.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean samePlaylist = false;
    if (audioService != null && playlist != null)
      samePlaylist = playlist.isSameAs(audioService.getPlaylist());
    return samePlaylist;
  }

    /**
     * Before API level 23 no write-settings grant exists, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean res;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            res = Settings.System.canWrite(this);
        } else {
            res = true;
        }
        return res;
    }

    /**
     * A missing TelephonyManager is treated as having a phone; otherwise a phone type of 0
     * (PHONE_TYPE_NONE) means there is no telephony, such as on a Wi-Fi-only tablet.
     */
    private boolean hasPhone() {
        boolean res = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager != null) {
            res = telephonyManager.getPhoneType() != 0;
        }
        return res;
    }

  /**
   * With the refresh menu item present the spinner starts at once by expanding its action view.
   * Before the options menu exists, the request is remembered in refreshSpinnerActive, and
   * onCreateOptionsMenu starts the spinner once the item is available.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinnerActive = false;
    } else {
      refreshSpinnerActive = true;
    }
  }

  /**
   * The remembered request is cleared too, so a menu built later does not start the spinner again.
   */
  private void stopRefreshSpinner() {

    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinnerActive = false;
  }

  /**
   * Rebuilds the playback controls from the service. The seek bar is fetched again on each call
   * because onStop clears it. It is enabled only while the service plays this activity's playlist;
   * its maximum becomes the track duration, and the time labels fall back to 0:00 when position or
   * duration is -1. A playing service also starts the one-second progress poller.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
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
                seekBar.postDelayed(seekUpdater, 1000L);
            }
        } else  {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
            // Only drags by the user count here. While the service plays another playlist, the
            // label still follows the thumb but no seek is sent.
            if (fromUser && audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                }

              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekbar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekbar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
    }
  }

  /**
   * The playlist reaches the manager through its static setter, not through the intent; the intent
   * only names the file to write.
   */
  private  void requestSavePlaylist() {
    Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.action.SAVE", null, this, Audio269482_PlaylistManager.class);
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269482_playlist.json");
    Audio269482_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Negative positions, such as RecyclerView's -1 for a row with no position, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position >= 0) {
      playTrack(position);
      Audio269482.getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * The row position is stored as the menu item id and the action as the group id (6 info, 1
   * ringtone, 2 notification, 3 alarm, 4 share), which is how onContextItemSelected decodes a
   * choice. The info entry appears only for a non-null item, and the ringtone entry only on
   * devices with telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasPhone())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationSoundAllowed)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmSoundAllowed)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

    @Override
  protected String getActivityTitleForAnalytics()  {
    return     getString(R.string.Audio269482_activity_title);
  }

    @Override
  protected String getActivityTypeForAnalytics()  {
    return "Audio";
  }

    @Override
  protected boolean getHandleCustomWindowColor()  {
    return false;
  }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
  public String[] getParentClassNamesArray() {
    return    getResources().getStringArray(R.array.activity_000_classes);
  }

    @Override
  protected boolean isDetailActivity() {
    return false;
  }

    @Override
  protected boolean isParentReachable()   {
    return sParentHelper.isReachable(this, "material");
  }

    @Override
  protected boolean isToolbarEnabled() {
    return     true;
  }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. The result code
     * is not used; canWriteSettings is asked directly, and a granted request moves on to the
     * storage-permission step, while a refused one is dropped.
     */
    @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
    if (requestCode == 50) {

      if (canWriteSettings())   {
        if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
          requestStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
        }
      } else  {
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

    @Override
  public void onBackPressed() {
      super.onBackPressed();
  }

    /**
     * Handles the control buttons. Play hands the playlist to the service and starts its current
     * index, or 0 without a playlist. Previous and next go to the service while it plays this
     * playlist; otherwise they only move the local cursor and redraw the rows. Shuffle toggles
     * between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
     * OFF, each change with a toast.
     */
    @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
          startService(intent);
          Audio269482.getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      } else if (viewId == R.id.stop) {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      } else if (viewId == R.id.prev) {
        // Without a matching service playlist nothing is played; only the highlighted row moves.
        if (isPlayingCurrentPlaylist())
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingCurrentPlaylist())
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (viewId == R.id.indicator_repeat) {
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

          default:
            break;
        }
      }
    }
  }

    /**
     * The menu item id is the row position set in onCreateItemContextMenu, and the group id
     * selects the action; an id of -1 goes to the superclass. Every recognised group reports the
     * event handled, even when its guards skip the work.
     */
    @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int trackIndex = menuItem.getItemId();
    boolean handled;
    AudioItem audioItem;
    if (trackIndex != -1) {

      // Groups 1 to 3 set sounds. On API 23 and later without write access the chain is:
      // write-settings dialog, settings screen, onActivityResult, then the storage permission,
      // then setAsSound. For example, a notification sound for row 4 becomes
      // requestWriteSettings(2, 4), then requestStoragePermission(2, 4), then setAsSound(4, 2).
      switch (menuItem.getGroupId()) {
        case 1: // '\001'
          if (ringtoneAllowed) {
            if (canWriteSettings())
              requestStoragePermission(1, trackIndex);
            else
              requestWriteSettings(1, trackIndex);
          }
          break;

        case 2: // '\002'
          if (notificationSoundAllowed) {
            if (canWriteSettings())
              requestStoragePermission(2, trackIndex);
            else
              requestWriteSettings(2, trackIndex);
          }
          break;

        case 3: // '\003'
          if (alarmSoundAllowed) {
            if (canWriteSettings())
              requestStoragePermission(3, trackIndex);
            else
              requestWriteSettings(3, trackIndex);
          }
          break;

        // Share builds the text from the row's details and falls back to the app name when that
        // text is empty.
        case 4: // '\004'
          if (shareAllowed) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem shareItem = playlist.getItem(trackIndex);
              if (shareItem != null) {
                String shareText = getListeningToText(shareItem);
                if (shareText.length() == 0)
                  shareText = getString(R.string.listening_to, new Object[]{
                          AppInfo.getAppName(this, appLabelRes)
                  });
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null)
              startActivity(shareIntent);
          }
          break;

        // The info flow only records the row's item and opens the progress dialog; onPrepareDialog
        // for dialog 3 starts the fetch for pendingTrackInfoItem.
        case 6: // '\006'
          if (playlist != null) {
            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              audioItem.type.isLive();
              pendingTrackInfoItem = audioItem;
              showDialog(3);
            }
          }
          break;

        // Download and play afterwards. It goes through the bound cache service when possible, or
        // else starts the service with a DOWNLOAD intent carrying the URI and the autoplay flag.
        // Live streams and non-downloadable items are skipped.
        case 11: // '\013'
          if (playlist != null) {
            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
              if (audioCacheService != null)
                audioCacheService.download(audioItem.uri, false, true);
              else
                startService(new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class).putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri).putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true));
              Audio269482.getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;

        // Same as group 11, except that the autoplay flag is false.
        case 12: // '\014'
          if (playlist != null) {
            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
              if (audioCacheService != null)
                audioCacheService.download(audioItem.uri, false, false);
              else
                startService(new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class).putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri).putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false));
            }
          }
          break;

        // Cancelling needs the bound cache service; without it the choice does nothing.
        case 13: // '\r'
          if (playlist != null && audioCacheService != null) {
            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
              audioCacheService.cancelDownload(audioItem.uri);
          }
          break;

        case 14: // '\016'
          playTrack(trackIndex);
          Audio269482.getEventName();
          getActivityTitleForAnalytics();
          break;

        case 15: // '\017'
          playTrack(trackIndex);
          Audio269482.getEventName();
          getActivityTitleForAnalytics();
          break;

        // Pause acts only on the row that is current in the service's playlist, and only while
        // that playlist matches this one.
        case 16: // '\020'
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        case 17: // '\021'
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;

        // Resets a row's saved progress. For the row that is playing now, the service also seeks
        // to 0. When neither the seek nor a cache update happened, the list is not redrawn.
        case 18: // '\022'
          if (audioService != null && playlist != null) {
            boolean updated;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null)
                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
              updated = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
              updated = true;
            } else {
              updated = false;
            }
            if (updated) {
              RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;

        // Deletes the cached file through the bound service, or through a DELETE intent when the
        // service is not bound.
        case 19: // '\023'
          if (playlist != null) {
            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              if (audioCacheService != null)
                audioCacheService.deleteCachedFile(audioItem.uri);
              else
                startService(new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class).putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioItem.uri));
            }
          }
          break;

        default:
          return super.onContextItemSelected(menuItem);
      }
      handled = true;
    } else {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }

    /**
     * Setup order matters: the controls stub is inflated before the buttons are looked up, the
     * recycler is set up before any playlist view refresh, saved state is restored before the load
     * decision, and the colours are applied last.
     */
    @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setToolbarTitle(R.string.Audio269482_activity_title);
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // -1 equals View.NO_ID, so the inflated layout keeps the id it declares itself.
      viewStub.setInflatedId(-1);
      View view = viewStub.inflate();
      if (view == null)  {
        viewStub.setVisibility(View.GONE);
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

    ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
    playlistRecycler.setHasFixedSize(true);
    playlistLayoutManager = new LinearLayoutManager(this);
    playlistRecycler.setLayoutManager(playlistLayoutManager);
    // appLabelRes is filled only once. It starts at -1 and is later used to look up the
    // app name for share text.
    if (appLabelRes == -1) {
      appLabelRes = AppInfo.getLabelResource(this);
    }
    boolean trackInfoPending = false;
    if (bundle != null) {
      showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        // A saved pending item means a track-info fetch was under way when the activity was
        // recreated.
        trackInfoPending = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      refreshSpinnerActive = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    refreshPending = false;

    // If the manager is not already loading, an expandable playlist is loaded from its saved JSON
    // file, and a fixed one is built right away from the four resource arrays. If a load is in
    // progress, as after a rotation, only the flags are restored, and the broadcast that ends the
    // load delivers the playlist.
    if (!Audio269482_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio269482_track_types, R.array.Audio269482_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The maximum age is 0x5265c00 milliseconds, which is 86,400,000 ms or 24 hours, unless a
        // track-info dialog is showing or pending, in which case 0 is passed.
        long maxAgeMillis = 0;
        if (!showingTrackInfo && !trackInfoPending)
          maxAgeMillis = 0x5265c00L;
        loadPlaylist(maxAgeMillis);
      } else {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio269482/playlist_752433_544913_269482";
        Playlist.PlaylistExpander expanderWithTracks = playlistExpander.addTracks(this, R.array.Audio269482_track_files, R.array.Audio269482_track_titles, R.array.Audio269482_track_descriptions, R.array.Audio269482_track_types);
        expanderWithTracks.source = Playlist.PlaylistSource.AUTOMATIC;
        expanderWithTracks.shuffleMode = getShuffleMode();
        expanderWithTracks.repeatMode = getRepeatMode();
        expanderWithTracks.className = getClass().getName();
        playlist = expanderWithTracks.build();
        refreshPlaylistView();
      }
    } else {
      if (bundle == null) {
        // Without saved state the flags are worked out again; with saved state they were restored
        // above.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio269482_track_types, R.array.Audio269482_track_files);
      }
      if (Audio269482_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }
    // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
    // screen.
    setVolumeControlStream(3);
    AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 selects the theme colours; onToolbarSwatchReady later reapplies the colours from the
    // toolbar.
    applyColors(-1);
  }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the running info task.
     * Dialog 2 is the track-info box; its view is inflated once here, and onPrepareDialog fills it
     * each time it is shown. OK and cancel both clear showingTrackInfo, so a recreated activity
     * does not reopen it.
     */
    @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 3: // '\003'
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling with no task running leaves the dialog to the system's default dismissal.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;

      case 2: // '\002'
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
    }

    return super.onCreateDialog(id);
  }

    /**
     * Share is forced into the toolbar (2 is SHOW_AS_ACTION_ALWAYS) or removed altogether. The
     * refresh item is kept only for expandable playlists, and a spinner requested before the menu
     * existed starts here.
     */
    @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinnerActive)
        startRefreshSpinner();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

    /**
     * Stops the blink timer, cancels any info task and drops the pending item and the service
     * reference, so no late callback finds them.
     */
    @Override
  protected void onDestroy()  {
      super.onDestroy();
      blinkTask.stop();
      if (trackInfoTask != null) {
          trackInfoTask.cancel(true);
          trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      audioService = null;
  }

    /**
     * Refresh saves the scroll position and rebuilds the playlist. The repeat items need a
     * playlist, else they fall through to the superclass. The shuffle items apply the mode but
     * still report unhandled, so the superclass also sees them. Share uses the service's
     * now-playing text when it has a track, else the current playlist row, and finally the app
     * name.
     */
    @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = true;
      switch (menuItem.getItemId()) {
          case R.id.refresh: {
              savePreferences();
              expandPlaylist();
              Audio269482.getEventName();
              getActivityTitleForAnalytics();
              break;
          }

          case R.id.goto_current_track: {
              Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
              break;
          }

          case R.id.repeat_mode_off: {
              if (playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.OFF, null);
              } else {
                  handled = false;
              }
              break;
          }

          case R.id.repeat_mode_all: {
              if (playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
              } else {
                  handled = false;
              }
              break;
          }

          case R.id.repeat_mode_single: {
              if (playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
              } else {
                  handled = false;
              }
              break;
          }

          case R.id.shuffle_mode_off: {
              setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
              handled = false;
              break;
          }

          case R.id.shuffle_mode_on: {
              setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
              handled = false;
              break;
          }

          case R.id.stop: {
              if (audioService != null) {
                  startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
              }
              break;
          }

          case R.id.share: {
              String listeningText = "";
              if (audioService != null && audioService.hasTrack()) {
                  String title = audioService.getNowPlayingText();
                  // The "no track" placeholder is not treated as a real title.
                  if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                      listeningText = getString(R.string.listening_to, title);
                  }
                  AudioItem audioItem = audioService.getCurrentItem();
                  // A remote stream's URI follows the title after a space, or stands alone when no
                  // title was added.
                  if (audioItem != null && audioItem.isRemote()) {
                      if (listeningText.length() > 0) {
                          listeningText += " ";
                      }
                      listeningText += audioItem.uri;
                  }
              } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                  listeningText = getListeningToText(playlist.getCurrentItem());
              }
              String shareText = listeningText;
              if (listeningText.length() == 0) {
                  shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
              }
              Intent shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
              startActivity(shareIntent);
              break;
          }

          default: {
              handled = false;
              break;
          }
      }
    if (handled || super.onOptionsItemSelected(menuItem)) {
        handled = true;
    }
    return handled;
  }

    /**
     * Scroll position and player state are stored on every pause, so they survive the activity
     * being stopped or killed.
     */
    @Override
  protected void onPause() {
    super.onPause();
    savePreferences();
    retainingInstance = false;
  }

    /**
     * For dialog 2 each section (artist, album, year, stream statistics, description) shows
     * heading, divider line and text when its field is non-empty and hides all three otherwise.
     * For dialog 3 it starts the fetch for pendingTrackInfoItem: stream metadata for live items,
     * asset or file tags for others; a null item simply closes the progress dialog.
     */
    @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            titleText.setText(trackInfoTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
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
        View sectionHeading = trackInfoView.findViewById(R.id.album_heading);
        View sectionLine = trackInfoView.findViewById(R.id.album_line);
        TextView sectionText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (sectionHeading != null)
            sectionHeading.setVisibility(View.VISIBLE);
          if (sectionLine != null) {
            sectionLine.setVisibility(View.VISIBLE);
          }
          if (sectionText != null) {
            sectionText.setText(trackInfoAlbum);
            sectionText.setVisibility(View.VISIBLE);
          }
        }
          else {
              if (sectionHeading != null) {
                  sectionHeading.setVisibility(View.GONE);
              }
              if (sectionLine != null) {
                  sectionLine.setVisibility(View.GONE);
              }
              if (sectionText != null) {
                  sectionText.setVisibility(View.GONE);
              }
          }
        sectionHeading = trackInfoView.findViewById(R.id.year_heading);
        sectionLine = trackInfoView.findViewById(R.id.year_line);
        sectionText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (sectionHeading != null)
            sectionHeading.setVisibility(View.VISIBLE);
          if (sectionLine != null) {
            sectionLine.setVisibility(View.VISIBLE);
          }
          if (sectionText != null) {
            sectionText.setText(trackInfoYear);
            sectionText.setVisibility(View.VISIBLE);
          }
        }
          else {
              if (sectionHeading != null) {
                  sectionHeading.setVisibility(View.GONE);
              }
              if (sectionLine != null) {
                  sectionLine.setVisibility(View.GONE);
              }
              if (sectionText != null) {
                  sectionText.setVisibility(View.GONE);
              }
          }
        sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
        sectionText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (sectionHeading != null)
            sectionHeading.setVisibility(View.VISIBLE);
          if (sectionLine != null) {
            sectionLine.setVisibility(View.VISIBLE);
          }
          if (sectionText != null) {
            sectionText.setText(trackInfoShoutcast);
            sectionText.setVisibility(View.VISIBLE);
          }
        }
          else  {
              if (sectionHeading != null) {
                  sectionHeading.setVisibility(View.GONE);
              }
              if (sectionLine != null) {
                  sectionLine.setVisibility(View.GONE);
              }
              if (sectionText != null) {
                  sectionText.setVisibility(View.GONE);
              }
          }
        sectionHeading = trackInfoView.findViewById(R.id.description_heading);
        sectionLine = trackInfoView.findViewById(R.id.description_line);
        sectionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (sectionHeading != null)
            sectionHeading.setVisibility(View.VISIBLE);
          if (sectionLine != null) {
            sectionLine.setVisibility(View.VISIBLE);
          }
            if (sectionText != null) {
                sectionText.setText(trackInfoDescription);
                sectionText.setVisibility(View.VISIBLE);
                // The saved scroll offset is applied in a posted runnable so the description has
                // been laid out before scrolling.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {

                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
            }
        } else {
            if (sectionHeading != null) {
                sectionHeading.setVisibility(View.GONE);
            }
            if (sectionLine != null) {
                sectionLine.setVisibility(View.GONE);
            }

            if (sectionText != null) {
                sectionText.setVisibility(View.GONE);
            }
        }
      }
    } else if (id == 3) {
      AudioItem audioItem = pendingTrackInfoItem;
      if (audioItem != null) {
        if (audioItem.type.isLive()) {
            // A live URI that failed before is not fetched again; the dialog opens at once with
            // the empty result, which shows no stream statistics.
            if (isNewHtml(audioItem.uri)) {
                pendingTrackInfoItem = audioItem;
                MetadataFetchTask.ResultListener metadataListener = new MetadataFetchTask.ResultListener() {
                    @Override
                    public final void onError(String errorMessage, int errorCode) {
                    }

                    @Override
                    public final void onResult(AudioResult metadata) {
                        // A null result means the page was unusable. Its URI is remembered so the
                        // same URI is not fetched again, and the progress dialog is closed without
                        // showing info.
                        if (metadata == null) {
                            lastBadHtml = audioItem.uri;
                            removeDialog(3);
                        } else {
                            showTrackInfo(audioItem, metadata);
                        }
                    }
                };
                trackInfoTask = new MetadataFetchTask(metadataListener);
                trackInfoTask.execute(new String[]{
                        audioItem.uri
                });
            } else {
                showTrackInfo(audioItem, AudioResult.empty());
            }
        }
          else {
            pendingTrackInfoItem = audioItem;
            TrackInfoListener trackInfoListener = new TrackInfoListener() {
                @Override
                public final void onTrackInfo(AudioResult trackInfo) {
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    // The progress dialog is removed on the UI thread first, and showTrackInfo is
                    // posted after that, so the two steps run in that order even though the
                    // listener may be called from a background thread.
                    Audio269482.this.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // What the file task read is passed on as it is; null
                                        // when the file could not be read.
                                        showTrackInfo(audioItem, trackInfo);
                                    }
                                });
                            }
                        }
                    });
                }
            };
            // Assets are opened as file descriptors inside the app package; other items are read
            // by URI in FileInfoTask.
            if (audioItem.isAsset()) {
                trackInfoTask = new AssetInfoTask(trackInfoListener);
                try {
                    String uri = audioItem.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    // The playlist folder prefixes the asset name when it is non-empty: folder
                    // "audio" and URI "a.mp3" give "audio/a.mp3", while a null or empty folder
                    // leaves "a.mp3".
                    String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    trackInfoTask.execute(new AssetFileDescriptor[]{
                            getAssets().openFd(path)
                    });
                } catch (IOException e) {
                    // A missing asset clears the task state and replaces the progress dialog with
                    // a toast naming the track.
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    if (mainHandler != null)
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(Audio269482.this, getString(R.string.cannot_find_local_file, new Object[]{
                                        audioItem.title
                                }), Toast.LENGTH_LONG).show();
                            }
                        });
                }
            } else {
                trackInfoTask = new FileInfoTask(trackInfoListener);
                trackInfoTask.execute(new String[]{
                    audioItem.uri
                });
            }
        }
      } else if (mainHandler != null) {
        mainHandler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

    /**
     * Checks the radio items to match the stored modes: shuffle off for SEQUENTIAL and on
     * otherwise, and the repeat item for OFF, ONE_TRACK or ALL_TRACKS, with OFF as the fallback.
     */
    @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        MenuItem checkedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        int itemId;
        switch (getRepeatMode()) {
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;

          default:
            itemId = R.id.repeat_mode_off;
            break;
        }
        MenuItem checkedItem = repeatMenu.findItem(itemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

    /**
     * The request code is the request type from requestStoragePermission: 1 ringtone, 2
     * notification, 3 alarm, which setAsSound receives as flag 4. The track comes from the stored
     * pending position. A denied or empty result sets nothing. Pending values are cleared
     * afterwards on every path.
     */
    @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])   {
    switch (requestCode) {

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionPosition, 4);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionPosition, 2);
        }
        break;

      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionPosition, 1);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionPosition = -1;
  }

    /**
     * Only expandable playlists are refreshed on return: a playlist the manager reports as
     * EXPANDED is expanded again, and a SAVED one is reloaded with the 86,400,000 ms (24 hour)
     * maximum age.
     */
    @Override
  protected void onRestart()  {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio269482_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(0x5265c00L);
      }
    }
  }

    @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

    @Override
  protected void onResume() {
    super.onResume();
  }

    /**
     * The flag marks a configuration-change restart in progress; onPause sets it back to false.
     */
    @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

    /**
     * Saves the dialog and title state under the keys onCreate reads. The scroll offset is taken
     * from the live scroll view only while the info dialog is showing; otherwise the last known
     * value is written.
     */
    @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (pendingTrackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

    /**
     * Binds the playback service once. serviceBindRequested blocks a second bind before the
     * connection callback arrives. The cache service is bound as well, and the three receivers are
     * registered, each only when not already present, so repeated calls do not register twice. The
     * UI refresh at the end sees a null service until binding completes, so the seek bar starts
     * disabled.
     */
    @Override
  protected void onStart()  {
    super.onStart();
    podcastPreferenceMode = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBindRequested)  {
      serviceBindRequested = true;
      Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
      // Flag 1 is Context.BIND_AUTO_CREATE, which creates the service if it is not running.
      bindService(intent, ServiceBinding, 1);
    }
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceBinding, 1);
    }
    if (audioServiceReceiver == null)  {
      IntentFilter audioServiceFilter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
      audioServiceFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)  {
        registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }
        if (playlistManagerReceiver == null)    {
            IntentFilter playlistFilter = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart. An expandable playlist is saved unless a save is already running, the cache
     * task is cancelled, both services are unbound and all three receivers unregistered. The
     * cached title view and seek bar are cleared so they are looked up again, and the spinner is
     * stopped.
     */
    @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio269482_PlaylistManager.isSaving(this))
      requestSavePlaylist();
    if (cacheStatusTask != null)   {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }
    if (serviceBound) {
      unbindService(ServiceBinding);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceBinding);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null)  {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)  {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)   {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

    /**
     * A swatch value of -1 means none; otherwise it colours the controls' background, while the
     * controls' own tints follow the toolbar colour through applyColors.
     */
    @Override
  protected void onToolbarSwatchReady(int swatchColorValue, int toolBarColorValue) {
    if (swatchColorValue != -1)  {

      toolbarSwatchColorValue = swatchColorValue;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(toolbarSwatchColorValue);
    }
    applyColors(toolBarColorValue);
  }

    @Override
  protected void onUserLeaveHint() {
  }

    @Override
  protected void setContentView()   { setContentView(R.layout.audio_main); }

  /**
   * Label resource used for the app name in share text; -1 until onCreate looks it up.
   */
  int appLabelRes;
    private String statusText;
    private boolean ringtoneAllowed, notificationSoundAllowed, alarmSoundAllowed, shareAllowed,
            shareMenuVisible;
    private MenuItem refreshMenuItem;

    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager playlistLayoutManager;
    private ImageButton playButton, pauseButton;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView, timeTotalView;
    private View trackInfoView;
    private Playlist playlist;
    private CacheSession cacheClient;

    /**
     * Contents of the track-info dialog: written by showTrackInfo and the info listeners, read by
     * onPrepareDialog, and kept across recreation through the saved instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    private boolean blinkVisible, refreshPending, refreshSpinnerActive, needRefreshAction,
            playlistExpandable, retainingInstance;
    boolean showingTrackInfo;
    /**
     * The pending request type (1 to 3) and row position of a set-as-sound request, or -1 when
     * none is in flight.
     */
    private int displayRotation, pendingPermissionRequest, pendingPermissionPosition;
    private PlayerType podcastPreferenceMode;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private ServiceConnection ServiceBinding, cacheServiceBinding;
    private BlinkTimer blinkTask;

    private AudioService audioService;

    private AudioCacheService audioCacheService;
    private CacheStateTask cacheStatusTask;
    /**
     * Item whose information the progress dialog is fetching; saved as "GettingTrackInfo" so a
     * recreated activity can resume the fetch.
     */
    AudioItem pendingTrackInfoItem;

    private Toast toast;

    TrackInfoTask trackInfoTask;

    /**
     * volatile so a value written by a metadata callback on another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    private int primaryColor, secondaryColor;
    private int toolbarSwatchColorValue;

    private Runnable seekUpdater;
    private static boolean sRetainedFlag = true;
    private final Handler mainHandler;
    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();
    /**
     * serviceBindRequested covers the gap between bindService and the connection callback, during
     * which serviceBound is still false.
     */
    private boolean serviceBindRequested, serviceBound, cacheServiceBound;
/**
 * Mirrors playback broadcasts into the UI. Every action is ignored unless the service is playing
 * this activity's playlist.
 */
public class AudioServiceReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String s1 = intent.getAction();
    if (!isPlayingCurrentPlaylist())
      return;
    if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(s1)) {
      String state = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
      intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
      // valueOf needs the STATE extra to hold an exact PlaybackState name. Playing, Stopped and
      // Preparing stop the blinking and show the time label; Paused starts the blinking.
      switch (AudioService.PlaybackState.valueOf(state)) {
        case Playing:
          updatePlaybackUi();
          updatePlayPauseButtons(true);
          if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          break;

        case Paused:
          updatePlayPauseButtons(false);
          if (blinkTask != null)
            blinkTask.start();
          break;

        case Stopped:
          // A stop resets the seek bar and time to zero and blanks the title, unless it already
          // shows the "no track" text.
          if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTime("0:00");
          updatePlayPauseButtons(false);
          if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            setTrackTitle("");
          break;

        case Preparing:
            if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

          updatePlayPauseButtons(true);
          if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTime("0:00");
          break;

        default:
          break;
      }
      // Rows are redrawn after every state change so each row's playing or paused marker follows
      // the service.
      RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
      return;
    }
    // The position extra defaults to 0 when absent; without a seek bar the broadcast changes
    // nothing.
    if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(s1)) {

      if (seekBar != null) {
          int position = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
        return;
      }
    } else {

      // Empty now-playing text shows the "no track" string. While the service is stopped and a
      // real title is on screen, the title is blanked instead.
      if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s1)) {
        s1 = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
        String title = s1;
        if (s1 == null || s1.length() == 0) {
          title = getString(R.string.no_track);
        } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
          title = "";
        }
        setTrackTitle(title);
        return;
      }
      // TRACK_CHANGED needs no work here; an ERROR broadcast shows its message in the title line
      // when it carries one.
      if (!"com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED".equals(s1)) {
        if ("com.velvavo.lgusndapplroffln.broadcast.ERROR".equals(s1)) {
          s1 = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.ERROR_MESSAGE");
          if (s1 != null)
            setTrackTitle(s1);
          return;
        }
      }
    }
  }

  public AudioServiceReceiver() {
    super();
  }
}
public class AudioCacheServiceReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Cache broadcasts need no handling in this activity.
  }

  public AudioCacheServiceReceiver() {
    super();
  }
}
/**
 * Turns the playlist manager's broadcasts into state: a loaded or expanded playlist replaces the
 * field and is synced to the service; NOT_LOADED falls back to expanding from resources; SAVED
 * needs nothing; ERROR stops the spinner when the expand step failed.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    boolean updateService = true;
    String action = intent.getAction();
    if ("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // updateService stays true only when the service is bound and either has no playlist or already holds
      // this playlist. Only in that case is the loaded playlist pushed into the service again
      // below.
      if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
        updateService = false;
      // The stored modes overwrite whatever modes the loaded file carried, so the preferences
      // always win.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      Playlist loadedPlaylist = Audio269482_PlaylistManager.getCurrentPlaylist();
      if (loadedPlaylist != null) {
        // The field is replaced only after updateService was decided, so that test compared the
        // service with the playlist shown before this load.
        playlist = loadedPlaylist;
        playlist.repeatMode = repeatMode;
        playlist.shuffleMode = shuffleMode;
        syncServicePlaylist(playlist);
        refreshPlaylistView();
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
        // The loaded playlist is written back at once, with the modes just applied.
        requestSavePlaylist();
        if (updateService) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
        }
        updatePlaybackUi();
        // A service already paused on this playlist gets the blinking time label again, since no
        // Paused broadcast will arrive for it.
        if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTask != null) {
          blinkTask.start();
        }
      }
      return;
    }
    if ("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      expandPlaylist();
      return;
    }
    if ("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      // Same decision as in the loaded case, made against the playlist shown before expansion.
      if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
        updateService = false;
      Playlist.RepeatMode repeatMode = getRepeatMode();
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      Playlist expandedPlaylist = Audio269482_PlaylistManager.getCurrentPlaylist();
      if (expandedPlaylist != null) {
        playlist = expandedPlaylist;
        playlist.repeatMode = repeatMode;
        playlist.shuffleMode = shuffleMode;
        syncServicePlaylist(playlist);
        refreshPlaylistView();
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
        if (updateService) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
        }
      }
      // The spinner stops even when the manager returned no playlist.
      stopRefreshSpinner();
      return;
    }
    if ("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      return;
    }
    if ("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.ERROR".equals(action)) {
      String status = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS");
      if (status != null) {
        switch ( PlaylistStatus.valueOf(status)) {
          case ERROR_EXPANDING:
            stopRefreshSpinner();
            break;

          default:
            break;
        }
      }
    }
  }

  public PlaylistManagerReceiver() {
    super();
  }
}
public class SetRingtoneReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (!"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(action)) {
      "com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(action);
    }
  }

  public SetRingtoneReceiver() {
    super();
  }
}

  // Reconciles the cache state of every playlist item with the files on disk and the player state.
  final class CacheStateTask extends AsyncTask {
    /**
     * Must be set before execute; the background loop reads the playlist and both services through
     * it.
     */
    Audio269482 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      // With the playback service bound, each item is reconciled. A downloaded flag is cleared
      // when caching is off or the file is gone. A queued item is downloaded when auto-download is
      // on and it is downloadable and not live. A PLAYING or STREAMING mark is reset to STOPPED on
      // any item that is not the service's current one. The current item gets STREAMING, PLAYING
      // or PAUSED from the service.
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() is used for the comparison,
          // and isCurrent is combined with samePlaylist below anyway.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // The loop checks isCancelled on every step, so the cancel in onStop ends it between
          // items.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.matches(currentItem);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // For example, a downloaded item whose cached file was deleted outside the app
                // gets its downloaded flag cleared here and is redrawn as not cached.
                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFilePresent(uri))) {
                  activity.audioCacheService.setDownloaded(uri, false);
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    activity.audioCacheService.download(item.uri, false, false);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (samePlaylist && isCurrent) {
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
          // Without the playback service only the downloaded flags are checked; play states are
          // left as they are.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).downloaded
                      && !(storageAvailable && activity.isCachedFilePresent(uri))) {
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
      // The boolean says whether any cache entry changed; onPostExecute redraws the list only
      // then.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // A cancelled task or an unchanged cache skips the redraw; the recycler can also be gone by
      // then.
      if (!isCancelled() && changed && activity.playlistRecycler != null) {
        RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Fills the info fields from tag data read from a file or asset, with blanks when the result is
   * null, then shows dialog 2. It is a static nested class holding the activity explicitly, so it
   * keeps no hidden outer reference.
   */
  static final class TrackInfoDialogListener implements TrackInfoListener
  {
      TrackInfoDialogListener(Audio269482 activity, AudioItem item)
      {
          this.activity = activity;
          this.item = item;
      }

      /**
       * The progress dialog and spinner are cleared first and the options menu is rebuilt before
       * the info dialog opens.
       */
      @Override
      public final void onTrackInfo(AudioResult trackInfo)
      {
          activity.removeDialog(3);
          activity.stopRefreshSpinner();
          activity.trackInfoTitle = item.title;
          if(trackInfo != null)
          {
              activity.trackInfoArtist = trackInfo.artist;
              activity.trackInfoAlbum = trackInfo.album;
              activity.trackInfoYear = trackInfo.year;
          } else
          {
              activity.trackInfoArtist = "";
              activity.trackInfoAlbum = "";
              activity.trackInfoYear = "";
          }
          activity.trackInfoShoutcast = "";
          activity.trackInfoDescription = item.description;
          activity.showingTrackInfo = true;
          activity.invalidateOptionsMenu();
          activity.showDialog(2);
      }

      final Audio269482 activity;
      final AudioItem item;
  }

  /**
   * Forwards a stream metadata result to showTrackInfo, which builds the statistics text or falls
   * back to the title alone.
   */
  static final class MetadataResultListener implements MetadataFetchTask.ResultListener
  {
      MetadataResultListener(Audio269482 activity, AudioItem item)
      {
          this.activity = activity;
          this.item = item;
      }

      @Override
      public final void onResult(AudioResult metadata)
      {
          activity.showTrackInfo(item, metadata);
      }

      @Override
      public final void onError(String errorMessage, int errorCode)
      {
          // Only error codes -1 and -3 store the message in the activity's lastBadHtml field; all
          // other codes are ignored.
          switch(errorCode)
          {
          default:
              return;

          case MetadataFetchTask.ERROR_BAD_HTML: 
          case MetadataFetchTask.ERROR_HTTP: 
              activity.lastBadHtml = errorMessage;
              break;
          }
      }

      final Audio269482 activity;
      final AudioItem item;
  }

  /**
   * Opens the info dialog with only the item's title and description, every other section blank
   * and therefore hidden.
   */
  static final class ShowTrackInfoRunnable implements Runnable
  {
      ShowTrackInfoRunnable(Audio269482 activity, AudioItem item)
      {
          this.activity = activity;
          this.item = item;
      }

      @Override
      public final void run()
      {
          // Dialog 3 is removed and the refresh spinner stopped first.
          activity.removeDialog(3);
          activity.stopRefreshSpinner();
          activity.invalidateOptionsMenu();
          activity.trackInfoTitle = item.title;
          activity.trackInfoArtist = "";
          activity.trackInfoAlbum = "";
          activity.trackInfoYear = "";
          activity.trackInfoShoutcast = "";
          activity.trackInfoDescription = item.description;
          activity.showingTrackInfo = true;
          activity.showDialog(2);
      }

      final Audio269482 activity;
      final AudioItem item;
  }
}
