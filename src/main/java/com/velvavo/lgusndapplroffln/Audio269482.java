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

public class Audio269482 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
  public Audio269482() {
    listeningThemeColor = -1;
    pendingPermissionRequest = -1;
    pendingPermissionResult = -1;
    podcastPreferenceMode = PlayerType.STREAM;

    toast = null;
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
    mainHandler = new Handler();
    displayRotation = -1;
    ServiceBinding = new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName classname, IBinder binder) {
        // The binder carries a reference back to the running service. From here on audioService
        // stays non-null until onDestroy clears it; a disconnect only resets serviceBound.
        audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        serviceBound = true;
        updatePlaybackUi();
        // Resumes the blinking current-time display if the service was already paused when the
        // activity reconnected.
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (blinkTask != null)
            blinkTask.start();
        }
        if (playlist != null && audioService != null) {
          Playlist playlist1 = audioService.getPlaylist();
          // The service adopts the activity's playlist only when it has none or an empty one. A
          // different, non-empty playlist in the service is left playing.
          if (playlist1 == null || playlist1.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
          } else if (playlist.isSameAs(playlist1)) {
            playlist = playlist1;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter playlistadapter = (PlaylistAdapter) playlistRecycler.getAdapter();
            if (playlistadapter != null)
              playlistadapter.setPlaylist(playlist1);
          }
          // A play request that was deferred until the service was bound is carried out here,
          // starting from the first track.
          if (refreshPending) {
            playTrack(0);
            refreshPending = false;
          }
        }
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName classname) {
        serviceBound = false;
      }
    };
    blinkTask = new BlinkTimer(new Runnable() {

      @Override
      public final void run() {
        // Each tick flips the current-time label between VISIBLE (0) and INVISIBLE (4). INVISIBLE
        // keeps the layout from shifting while the label is hidden.
        if (timeCurrentView != null) {
          if (blinkVisible)
            timeCurrentView.setVisibility(0);
          else
            timeCurrentView.setVisibility(4);
          blinkVisible = !blinkVisible;
        }
      }
    });
    cacheServiceBinding = new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName classname, IBinder binder) {
        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        cacheServiceBound = true;
        audioCacheService.selectCache("Audio269482_cache.dat");
        // Bring the cache states of the playlist's items in line with the loaded index
        cacheStatusTask = new CacheStateTask();
        cacheStatusTask.activity = Audio269482.this;
        cacheStatusTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName classname) {
        cacheServiceBound = false;
        cacheClient = null;
      }
    };
    seekUpdater  =  new Runnable() {

      @Override
      public final void run() {
        if (audioService != null && seekBar != null) {
          int i = audioService.getPosition();
          // A position of -1 means none is available. The progress is still set to -1 in that
          // case, but the label shows 0:00.
          if (i != -1) {
            seekBar.setProgress(i);
            setCurrentTime(TimeFormatter.format(i));
          } else {
            seekBar.setProgress(i);
            setCurrentTime("0:00");
          }
          // The updater reschedules itself every 1000 ms only while playing, so it stops on its
          // own after a pause or stop.
          if (audioService.isPlaying())
            seekBar.postDelayed(seekUpdater, 1000L);
        }
      }
    };
  }

  /**
   * Builds the share text as "title (artist, album, year)", leaving out empty parts. For example
   * "Song", "", "Best Of", "1999" gives "Song (Best Of, 1999)". Remote items get their URI
   * appended.
   */
  private String getListeningToText(AudioItem audioItem) {
    String itemTitle;
    if (audioItem != null) {
      itemTitle = audioItem.title;
      if (itemTitle != null && itemTitle.length() > 0) {
        String itemArtist = audioItem.artist;
        String itemAlbum = audioItem.album;
        String itemYear = audioItem.year;
        // hasTitle actually tests whether an artist is present.
        boolean hasTitle = itemArtist != null && itemArtist.length() > 0;
        boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
        boolean hasYear = itemYear != null && itemYear.length() > 0;
        // The parentheses are added only when at least one of artist, album or year is non-empty.
        if (hasTitle || hasAlbum || hasYear) {
          String s2 = itemTitle + " (";
          if (hasTitle) {
            s2 = s2 + itemArtist;
            if (hasAlbum) {
              s2 = s2 + ", " + itemAlbum;
            }
            if (hasYear) {
              s2 = s2 + ", " + itemYear;
            }
          } else if (hasAlbum) {
            s2 = s2 + itemAlbum;
            if (hasYear) {
              s2 = s2 + ", " + itemYear;
            }
          } else if (hasYear) {
            s2 = s2 + itemYear;
          }
          itemTitle = s2 + ")";
        }
        if (audioItem.isRemote()) {
          if (itemTitle.length() > 0) {
              itemTitle =   itemTitle + " ";
          }
            itemTitle =  itemTitle + audioItem.uri;
        }
      } else {
        // An item without a title falls back to its bare URI, or to an empty string. In that case
        // no remote URI is appended.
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

  private void requestStoragePermission(int requestType, int trackIndex) {
    pendingPermissionRequest = requestType;
    // The request type and track are remembered so that onRequestPermissionsResult and
    // onActivityResult can resume the action. -1 in both means nothing is pending.
    pendingPermissionResult = trackIndex;
    // A result of 0 is PERMISSION_GRANTED. Anything else means the request must go through the
    // system dialog, optionally after a rationale.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(DialogInterface dialoginterface, int i1) {
            // -1 is the positive button and -2 the negative. Any choice other than positive clears
            // the pending request.
            switch (i1) {
              case -1:
                // The pending request type doubles as the permission request code.
                // onRequestPermissionsResult maps codes 1, 2 and 3 back to sound types.
                ActivityCompat.requestPermissions(Audio269482.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                break;

              case -2:
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
                break;

              default:
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialoginterface) {
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
      }
    } else {
      // Request type 3 maps to sound type 4. Types 1 and 2 pass through unchanged, matching the
      // cases in getTypeName.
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
      // The pending state is cleared only after a direct grant. On the dialog paths it is cleared
      // by the result callback or the cancel listener.
      pendingPermissionRequest = -1;
      pendingPermissionResult = -1;
    }
  }

  private void loadPlaylist(long l1) {
    Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.action.LOAD", null, this, Audio269482_PlaylistManager.class);
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269482_playlist.json");
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", l1);
    startService(intent);
  }

    private void showTrackInfo(AudioItem mediaitem, AudioResult audiodata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // The dialog is posted to the main handler because this can be called from a background
        // task's callback.
        if (mainHandler != null)
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The platform line separator is used so that the blank line between the title
                    // and the stream title matches the device.
                    String s1 = System.getProperty("line.separator");
                    // AudioResult.empty() is compared by reference. It marks a fetch that was
                    // skipped, which leads to the plain dialog without stream statistics.
                    if (audiodata != null && audiodata != AudioResult.empty()) {
                        String s2 = mediaitem.title;
                        if (audiodata.getSongTitle().length() > 0)
                            s2 = mediaitem.title + s1 + s1 + audiodata.getSongTitle();
                        trackInfoTitle = s2;
                        int curListeners = audiodata.currentListeners;
                        int maxListeners = audiodata.maxListeners;
                        int avgListeners = audiodata.uniqueListeners;
                        int peakListeners = audiodata.peakListeners;
                        int kbitsPerSec = audiodata.bitrate;
                        int isStreamInfoOnline = audiodata.status;
                        // The order of lines in the stream statistics is: status, current and
                        // average listeners, peak, maximum, then bitrate.
                        trackInfoShoutcast = ((isStreamInfoOnline != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + s1 + getString(R.string.metadata_current_listeners, Integer.valueOf(curListeners), Integer.valueOf(avgListeners)) + s1 + getString(R.string.metadata_peak_listeners, Integer.valueOf(peakListeners)) + s1 + getString(R.string.metadata_max_listeners, Integer.valueOf(maxListeners)) + s1 + getString(R.string.metadata_bitrate, Integer.valueOf(kbitsPerSec)));
                    } else {
                        trackInfoTitle = mediaitem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";

                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = mediaitem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(mediaitem.uri);
                }
            });
    }

  private void setShuffleMode(Playlist.ShuffleMode playlistshufflemode, String s1) {
    // The mode is applied to both the activity's playlist and the service's playlist. The second
    // is shuffled only when it is a separate instance, so one list is never shuffled twice.
    if (playlist != null) {
      playlist.shuffleMode = playlistshufflemode;
      if (playlistshufflemode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist currentPlaylist = null;
    if (audioService != null)
      currentPlaylist = audioService.getPlaylist();
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = playlistshufflemode;
      if (playlistshufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !currentPlaylist.isSameInstance(playlist)))
        currentPlaylist.shuffle();
    }
    updateShuffleIndicator(playlistshufflemode);
    // The mode is saved under the shared AudioActivity preferences, which getShuffleMode reads
    // first.
    SharedPreferences sharedpreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
    if (sharedpreferences != null) {
      SharedPreferences.Editor editor = sharedpreferences.edit();
      if (editor != null) {
        // The enum name is stored so that valueOf can read it back.
        editor.putString("PLAYLIST_MODE", playlistshufflemode.name());
        editor.commit();
      }
    }
    if (s1 != null && s1.length() > 0)
      showToast(s1);
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode playlistshufflemode) {
    ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imagebutton != null)
      switch (playlistshufflemode) {
        // The shuffle case keeps the current drawable and only tints it primary. Other modes reset
        // the drawable and tint it secondary.
        case SHUFFLE:
          imagebutton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case SEQUENTIAL:
          imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imagebutton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

          break;

        default:
          imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imagebutton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode playlistrepeatmode) {
    ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageview != null)
      switch (playlistrepeatmode) {
        case ONE_TRACK:
          imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // The plain color filter here is immediately replaced by the SRC_IN tint below.
          imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case OFF:
          imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
  }

  private void setRepeatMode(Playlist.RepeatMode playlistrepeatmode, String s1) {
    // The service and the local playlist get the new mode before the indicator and preferences are
    // updated.
    if (audioService != null)
      audioService.setRepeatMode(playlistrepeatmode);
    if (playlist != null)
      playlist.repeatMode = playlistrepeatmode;
    updateRepeatIndicator(playlistrepeatmode);
    SharedPreferences sharedpreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
    if (sharedpreferences != null) {
      SharedPreferences.Editor editor = sharedpreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", playlistrepeatmode.name());
        editor.commit();
      }
    }
    if (s1 != null && s1.length() > 0)
      showToast(s1);
  }

  private void showPermissionDialog(String s1, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
    (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s1).setPositiveButton(android.R.string.yes, onclicklistener).setNegativeButton(android.R.string.no, onclicklistener).setOnCancelListener(oncancellistener).create().show();
  }

  private void updatePlayPauseButtons(boolean flag) {
    boolean flag1 = false;
    // Pause is shown only while playing this activity's playlist. Otherwise play stays visible,
    // even if another playlist is playing.
    if (flag && isPlayingCurrentPlaylist())
      flag1 = true;
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      if (flag1)
        playButton.setVisibility(8);
      else
        playButton.setVisibility(0);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (flag1)
        pauseButton.setVisibility(0);
      else
        pauseButton.setVisibility(8);
    }
  }

  private boolean isCachedFilePresent(String uri) {
    // Requires the cache service to be bound and a non-empty URI. The file behind the computed
    // cache path must exist.
    return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
  }

  private boolean isNewHtml(String s1) {
    // True for any non-null URI that differs from the last one that returned an unusable page.
    return  s1 != null && !s1.equals(lastBadHtml);
  }

  private void requestWriteSettings(int requestType, int trackIndex) {
    pendingPermissionRequest = requestType;
    pendingPermissionResult = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

      @Override
      public final void onClick(DialogInterface dialoginterface, int vol) {
        switch (vol) {
          case -1:
            // Opens the system screen for this package's write-settings permission. The result
            // comes back to onActivityResult with request code 50.
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.velvavo.lgusndapplroffln"));
            startActivityForResult(intent, 50);
            break;

          case -2:
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
            break;

          default:
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {

      @Override
      public final void onCancel(DialogInterface dialoginterface) {
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
      }
    });
  }

  // Moves the service to the given playlist, keeping its current track where the playlists match.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // This runs unless the service already holds this very playlist instance. If it does, the
        // current index is left untouched and only the player state is copied across.
        if (servicePlaylist != newPlaylist) {
          // If the service is playing some unrelated playlist, leave it alone rather than
          // replacing it with this one.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The stored index is kept only while it still points at the item the service is
          // actually playing. Otherwise the item is looked up again in the new playlist, first by
          // identity and then by URI.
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
          // An index of -1, or any index outside the new playlist, leaves the new playlist's own
          // current index in place.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new playlist inherits the live playback state before being handed to the service.
        // This keeps a paused or playing track from looking stopped.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // This is reached whenever the service is bound and newPlaylist is non-null, except in the
      // early return above. It also runs when the service had no playlist at all.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

    private void showToast(String s1)  {
        if (s1 != null && s1.length() > 0)  {
            if (toast == null)
                toast = Toast.makeText(this, "", 0);
            if (toast != null)  {
                toast.setText(s1);
                toast.show();
            }
        }
    }

  private void applyColors(int swatchColorValue) {

    // -1 means no swatch color is available, so the primary color comes from the toolbar theme. It
    // keeps its initial value if no theme is set.
    if (swatchColorValue == -1)  {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
        primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
    } else {
      primaryColor = swatchColorValue;
    }
    // The secondary color falls back to the primary when no toolbar theme can supply a dimmed
    // variant.
    secondaryColor = primaryColor;
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0)
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
    ImageView imageview = (ImageView) findViewById(R.id.play);
    if (imageview != null)
      imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    imageview = (ImageView) findViewById(R.id.pause);
    if (imageview != null)
      imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    TextView textview = (TextView) findViewById(R.id.track_title);
    if (textview != null)
      textview.setTextColor(primaryColor);
    textview = (TextView) findViewById(R.id.time_current);
    if (textview != null)
      textview.setTextColor(primaryColor);
    imageview = (ImageView) findViewById(R.id.prev);
    if (imageview != null)
      imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    imageview = (ImageView) findViewById(R.id.next);
    if (imageview != null)
      imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    imageview = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageview != null)
      imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    imageview = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageview != null)
      imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    textview = (TextView) findViewById(R.id.time_total);
    if (textview != null)
      textview.setTextColor(primaryColor);
  }

    private void setAsSound(int trackIndex, int ringtoneTypeflag) {
        // Setting a sound needs mounted external storage. Any other storage state only shows a
        // message naming the sound type.
        if("mounted".equals(Environment.getExternalStorageState()))  {
            if (playlist != null)   {
                AudioItem audioitem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioitem = playlist.getItem(trackIndex);
                }
                if (audioitem != null) {
                    // Live streams cannot be set as a sound, because there is no finite file to
                    // copy.
                    if (audioitem.type.isLive())    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneTypeflag)), 1).show();
                    } else if (!hasPhone() && ringtoneTypeflag == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else  {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_TYPE", ringtoneTypeflag);
                        startService(intent);
                    }
                } else  {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else  {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                    getTypeName(ringtoneTypeflag)
            }), 1).show();
        }
    }

  private void setTotalTime(String s1) {
    if (timeTotalView == null)
      timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null)
      timeTotalView.setText(s1);
  }

  private void playTrack(int i1) {
    if (playlist != null)
      playlist.setCurrentIndex(i1);
    // playlistRecycler must already be set, since its adapter is read without a null check.
    PlaylistAdapter playlistadapter = (PlaylistAdapter) playlistRecycler.getAdapter();
    AudioItem audioitem = null;
    if (playlistadapter != null)
      audioitem = (AudioItem) playlistadapter.getItem(i1);
    if (audioitem != null && audioService != null) {
      // The service receives the activity's playlist and a reset error count before the play
      // intent, so that the index refers to this list.
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", i1);
      startService(intent);
      // Clearing the cached title view forces updatePlaybackUi to refresh the title from the
      // service.
      trackTitleView = null;
      // When the service is not bound yet, the same intent is used to bind. onServiceConnected
      // then updates the UI.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, ServiceBinding, 1);
      } else {
        updatePlaybackUi();
      }
    }
  }

  private void setCurrentTime(String s1) {
    if (timeCurrentView == null)
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null)
      timeCurrentView.setText(s1);
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

    private String getTypeName(int i1)  {
        switch (i1) {
            case 1:
                return getString(R.string.ringtone);

            case 4:
                return getString(R.string.alarm_sound);

            case 2:
                return getString(R.string.notification_sound);
        }
        // Only the types 1, 4 and 2 are valid. Any other value throws, which also affects the
        // toast messages in setAsSound.
        throw new IllegalArgumentException("Invalid type: " + i1);
    }

  private void setTrackTitle(String s1) {
    statusText = s1;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(s1);
  }

  private void expandPlaylist() {
    Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269482_PlaylistManager.class);
    Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
    playlistexpander.id = "Audio269482/playlist_752433_544913_269482";
    playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistexpander.shuffleMode = getShuffleMode();
    playlistexpander.repeatMode = getRepeatMode();
    playlistexpander.className = getClass().getName();
    Audio269482_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269482_track_files);
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269482_track_titles);
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269482_track_descriptions);
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269482_track_types);
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269482_playlist.json");
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }

    private void refreshPlaylistView()  {
        if (playlistRecycler != null)   {
            if (playlistRecycler.getAdapter() == null)  {
                playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269482));
            } else   {
                PlaylistAdapter playlistadapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                if (playlistadapter != null)   {
                    playlistadapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedpreferences = getPreferences(0);
            // The list is scrolled back to the first fully visible row saved in savePreferences,
            // which defaults to 0.
            if (sharedpreferences != null)   {
                int i1 = sharedpreferences.getInt("listIndex", 0);
                if (playlistLayoutManager != null)   {
                    playlistLayoutManager.scrollToPosition(i1);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean flag = playlist.isSameAs(audioService.getPlaylist());
                // A deferred refresh starts track 0 only if the service is stopped, or paused on a
                // different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !flag)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode res;
        SharedPreferences sharedpreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (sharedpreferences != null) {
            // Once preferences exist, the stored mode always wins over the playlist and the
            // service; OFF is the default. valueOf throws on an unknown stored name.
            res = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode res;
        SharedPreferences sharedpreferences = getSharedPreferences("com.velvavo.lgusndapplroffln.AudioActivity", 0);
        if (sharedpreferences != null) {
            // The stored shuffle mode wins, defaulting to SEQUENTIAL. The playlist and service
            // values are only a fallback.
            res = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

  private void savePreferences() {
    if (playlistLayoutManager != null) {
      // -1 means no row is fully visible, so 0 is saved instead.
      int i1 = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (i1 == -1)
        i1 = 0;
      SharedPreferences sharedpreferences = getPreferences(0);
      if (sharedpreferences != null) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", i1);
          if (playlist != null) {
            // The player state and current track are stored next to the scroll position in the
            // activity's private preferences.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    boolean flag = false;
    if (audioService != null && playlist != null)
      flag = playlist.isSameAs(audioService.getPlaylist());
    return flag;
  }

    private boolean canWriteSettings() {
        boolean res;

        // Write-settings permission exists only from API 23. Before that it is treated as always
        // granted.
        if (Build.VERSION.SDK_INT >= 23) {
            res = Settings.System.canWrite(this);
        } else {
            res = true;
        }
        return res;
    }

    private boolean hasPhone() {
        boolean res = true;
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        if (telephonymanager != null) {
            // Phone type 0 is PHONE_TYPE_NONE, meaning a device without telephony. A missing
            // TelephonyManager is assumed to mean a phone.
            res = telephonymanager.getPhoneType() != 0;
        }
        return res;
    }

  private void startRefreshSpinner() {
    // Without a menu item yet, the request is remembered and replayed in onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinnerActive = false;
    } else {
      refreshSpinnerActive = true;
    }
  }

  private void stopRefreshSpinner() {

    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinnerActive = false;
  }

  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The seek bar is enabled and tracked only when the service plays this playlist. In every
      // other case it is disabled.
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The maximum is the track duration, so positions from the service map directly onto
          // progress.
          seekBar.setMax(audioService.getDuration());
            // The title is set from the service only when no title view is cached yet, so the
            // title shown is not overwritten on every refresh.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

          int i1 = audioService.getPosition();
            if (i1 != -1) {
                seekBar.setProgress(i1);
                setCurrentTime(TimeFormatter.format(i1));
            } else {
                seekBar.setProgress(0);

                setCurrentTime("0:00");
            }

            int j1 = audioService.getDuration();
            if (j1 != -1) {
                setTotalTime(TimeFormatter.format(j1));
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
          public final void onProgressChanged(SeekBar seekbar, int i2, boolean flag1) {
            // Only user drags seek, and only on this playlist. Programmatic progress updates leave
            // playback alone.
            if (flag1 && audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(i2);
                }

              setCurrentTime(TimeFormatter.format(i2));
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

  private  void requestSavePlaylist() {
    Intent intent = new Intent("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.action.SAVE", null, this, Audio269482_PlaylistManager.class);
    intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", "Audio269482_playlist.json");
    Audio269482_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public final void onItemClick(int i1) {
    if (i1 >= 0) {
      playTrack(i1);
      Audio269482.getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu contextmenu, int i1) {
    // The item id of each entry carries the track index, and its group id selects the action in
    // onContextItemSelected.
    if (playlist != null && playlist.isValidIndex(i1)) {
      AudioItem audioitem = playlist.getItem(i1);
      if (audioitem != null) {
        contextmenu.setHeaderTitle(audioitem.title);
        contextmenu.add(6, i1, 0, R.string.audio_context_menu_track_info);
      } else {
        contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is offered only on devices with telephony.
      if (ringtoneAllowed && hasPhone())
        contextmenu.add(1, i1, 0, R.string.audio_context_menu_ringtone);
      if (notificationSoundAllowed)
        contextmenu.add(2, i1, 0, R.string.audio_context_menu_notification_sound);
      if (alarmSoundAllowed)
        contextmenu.add(3, i1, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed)
        contextmenu.add(4, i1, 0, R.string.audio_context_menu_share);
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

    @Override
  protected void onActivityResult(int i1, int j1, Intent intent)  {
    // Code 50 is the write-settings screen. When the permission is now held, the saved request
    // continues into the storage-permission step. When it is still not held, the request is
    // dropped.
    if (i1 == 50) {

      if (canWriteSettings())   {
        if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
          requestStoragePermission(pendingPermissionRequest, pendingPermissionResult);
        }
      } else  {
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
      }
    }
    super.onActivityResult(i1, j1, intent);
  }

    @Override
  public void onBackPressed() {
      super.onBackPressed();
  }

    @Override
  public void onClick(View view) {
    if (view != null) {
      int i1 = view.getId();
      if (i1 == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Playback starts at the playlist's current index, or at 0 when there is no playlist.
          intent.putExtra("com.velvavo.lgusndapplroffln.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
          startService(intent);
          Audio269482.getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (i1 == R.id.pause) {
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      } else if (i1 == R.id.stop) {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      } else if (i1 == R.id.prev) {
        // When the service is playing this playlist, prev and next go to the service. Otherwise
        // only the highlighted entry in the list moves.
        if (isPlayingCurrentPlaylist())
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter recyclerview_adapter = playlistRecycler.getAdapter();
          if (recyclerview_adapter != null)
            recyclerview_adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
      } else if (i1 == R.id.next) {
        if (isPlayingCurrentPlaylist())
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter recyclerview_adapter1 = playlistRecycler.getAdapter();
          if (recyclerview_adapter1 != null)
            recyclerview_adapter1.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
      } else if (i1 == R.id.indicator_shuffle) {
        // Shuffle toggles on the stored mode, not the playlist's, so a missing playlist still
        // switches.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (i1 == R.id.indicator_repeat) {
        Playlist.RepeatMode playlistrepeatmode = getRepeatMode();
        // Clicking repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
        switch (playlistrepeatmode) {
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
  public boolean onContextItemSelected(MenuItem menuitem) {
    int i1 = menuitem.getItemId();
    boolean flag;
    AudioItem audioitem;
    // Ids of -1 do not come from the playlist menu and are passed on to the superclass.
    if (i1 != -1) {

      switch (menuitem.getGroupId()) {
        case 1: // '\001'
          // Each sound action first needs write-settings permission, then storage permission.
          // These are asked one after the other.
          if (ringtoneAllowed) {
            if (canWriteSettings())
              requestStoragePermission(1, i1);
            else
              requestWriteSettings(1, i1);
          }
          break;

        case 2: // '\002'
          if (notificationSoundAllowed) {
            if (canWriteSettings())
              requestStoragePermission(2, i1);
            else
              requestWriteSettings(2, i1);
          }
          break;

        case 3: // '\003'
          if (alarmSoundAllowed) {
            if (canWriteSettings())
              requestStoragePermission(3, i1);
            else
              requestWriteSettings(3, i1);
          }
          break;

        case 4: // '\004'
          if (shareAllowed) {
            Intent intent2 = null;
            if (playlist != null) {
              AudioItem audioitem1 = playlist.getItem(i1);
              if (audioitem1 != null) {
                String s1 = getListeningToText(audioitem1);
                // An empty description falls back to naming the app, so a share always carries
                // some text.
                if (s1.length() == 0)
                  s1 = getString(R.string.listening_to, new Object[]{
                          AppInfo.getAppName(this, listeningThemeColor)
                  });
                intent2 = new Intent("android.intent.action.SEND");
                intent2.setType("text/plain");
                intent2.putExtra("android.intent.extra.TEXT", s1);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
            if (intent2 != null)
              startActivity(intent2);
          }
          break;

        case 6: // '\006'
          if (playlist != null) {
            audioitem = playlist.getItem(i1);
            if (audioitem != null) {
              audioitem.type.isLive();
              pendingTrackInfoItem = audioitem;
              showDialog(3);
            }
          }
          break;

        case 11: // '\013'
          if (playlist != null) {
            audioitem = playlist.getItem(i1);
            // Downloads are only for cacheable files that are not live streams. Without a bound
            // cache service the request goes through an intent to the service.
            if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLive()) {
              if (audioCacheService != null)
                audioCacheService.download(audioitem.uri, false, true);
              else
                startService(new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class).putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioitem.uri).putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", true));
              Audio269482.getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;

        case 12: // '\014'
          if (playlist != null) {
            audioitem = playlist.getItem(i1);
            if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLive()) {
              if (audioCacheService != null)
                audioCacheService.download(audioitem.uri, false, false);
              else
                startService(new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class).putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioitem.uri).putExtra("com.velvavo.lgusndapplroffln.extra.AUTOPLAY", false));
            }
          }
          break;

        case 13: // '\r'
          if (playlist != null && audioCacheService != null) {
            audioitem = playlist.getItem(i1);
            if (audioitem != null)
              audioCacheService.cancelDownload(audioitem.uri);
          }
          break;

        case 14: // '\016'
          playTrack(i1);
          Audio269482.getEventName();
          getActivityTitleForAnalytics();
          break;

        case 15: // '\017'
          playTrack(i1);
          Audio269482.getEventName();
          getActivityTitleForAnalytics();
          break;

        case 16: // '\020'
          // Pause and stop apply only to the track the service is currently playing from this
          // playlist.
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i1)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        case 17: // '\021'
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i1)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent1);
          }
          break;

        case 18: // '\022'
          if (audioService != null && playlist != null) {
            boolean updated;
            // Resetting playback to 0 seeks the live track, and also clears any position the cache
            // saved for that URI.
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i1)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null)
                audioCacheService.setProgress(playlist.getUri(i1), 0);
              updated = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(i1), 0);
              updated = true;
            } else {
              updated = false;
            }
            if (updated) {
              RecyclerView.Adapter recyclerview_adapter = playlistRecycler.getAdapter();
              if (recyclerview_adapter != null)
                recyclerview_adapter.notifyDataSetChanged();
            }
          }
          break;

        case 19: // '\023'
          if (playlist != null) {
            audioitem = playlist.getItem(i1);
            if (audioitem != null) {
              if (audioCacheService != null)
                audioCacheService.deleteCachedFile(audioitem.uri);
              else
                startService(new Intent("com.velvavo.lgusndapplroffln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class).putExtra("com.velvavo.lgusndapplroffln.extra.FROM_URI", audioitem.uri));
            }
          }
          break;

        default:
          // Unknown groups are passed to the superclass. Every handled group reports the item as
          // consumed.
          return super.onContextItemSelected(menuitem);
      }
      flag = true;
    } else {
      flag = super.onContextItemSelected(menuitem);
    }
    return flag;
  }

    @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setToolbarTitle(R.string.Audio269482_activity_title);
    ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
    if (viewstub != null) {
      viewstub.setLayoutResource(R.layout.music_controls);
      // -1 is NO_ID, so the inflated controls keep the id from their own layout.
      viewstub.setInflatedId(-1);
      View view = viewstub.inflate();
      if (view == null)  {
        viewstub.setVisibility(8);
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

    ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
    if (imagebutton != null) {
      imagebutton.setOnClickListener(this);
    }
    imagebutton = (ImageButton) findViewById(R.id.next);
    if (imagebutton != null) {
      imagebutton.setOnClickListener(this);
    }
    imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imagebutton != null) {
      imagebutton.setOnClickListener(this);
    }
    imagebutton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imagebutton != null) {
      imagebutton.setOnClickListener(this);
    }
    playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
    playlistRecycler.setHasFixedSize(true);
    playlistLayoutManager = new LinearLayoutManager(this);
    playlistRecycler.setLayoutManager(playlistLayoutManager);
    // listeningThemeColor is filled only once. It starts at -1 and is later used to look up the
    // app name for share text.
    if (listeningThemeColor == -1) {
      listeningThemeColor = AppInfo.getLabelResource(this);
    }
    boolean flag1 = false;
    if (bundle != null) {
      showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      // The key spelling must match onSaveInstanceState exactly, otherwise the bad-page marker is
      // lost on restore.
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        flag1 = true;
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
    // Deferred playback is always reset on creation, so a restore never starts a track by itself.
    refreshPending = false;

    // When the playlist manager is already loading, the activity waits for its broadcast instead
    // of starting a second load.
    if (!Audio269482_PlaylistManager.isLoading(this)) {
      // Expandable playlists are loaded from the saved file. The others are built straight from
      // the resource arrays every time.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio269482_track_types, R.array.Audio269482_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long l1 = 0;
        if (!showingTrackInfo && !flag1)
          l1 = 0x5265c00L;
        loadPlaylist(l1);
      } else {
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.id = "Audio269482/playlist_752433_544913_269482";
        Playlist.PlaylistExpander playlistexpander1 = playlistexpander.addTracks(this, R.array.Audio269482_track_files, R.array.Audio269482_track_titles, R.array.Audio269482_track_descriptions, R.array.Audio269482_track_types);
        playlistexpander1.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistexpander1.shuffleMode = getShuffleMode();
        playlistexpander1.repeatMode = getRepeatMode();
        playlistexpander1.className = getClass().getName();
        playlist = playlistexpander1.build();
        refreshPlaylistView();
      }
    } else {
      if (bundle == null) {
        // needRefreshAction and playlistExpandable are recomputed only on a fresh start. After a
        // restore the saved values are kept.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio269482_track_types, R.array.Audio269482_track_files);
      }
      if (Audio269482_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }
    // Stream 3 is STREAM_MUSIC, so the hardware volume keys control media volume here.
    setVolumeControlStream(3);
    AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    applyColors(-1);
  }

    @Override
  protected Dialog onCreateDialog(int i1) {
    switch (i1) {
      case 3: // '\003'
        ProgressDialog progressdialog = new ProgressDialog(this);
        progressdialog.setMessage(getString(R.string.getting_track_info));
        progressdialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running fetch so its result never opens the
        // info dialog.
        progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialoginterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progressdialog;

      case 2: // '\002'
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialoginterface, int j1) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialoginterface) {
            showingTrackInfo = false;
          }
        }).create();
    }

    return super.onCreateDialog(i1);
  }

    @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuinflater = getMenuInflater();
    menuinflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem menuitem = menu.findItem(R.id.share);
      if (menuitem != null) {
        // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
        menuitem.setShowAsAction(2);
        if (menuitem != null) {
          menuitem.setShowAsAction(2);
          menuitem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable playlists. A spinner requested before the menu
    // existed is started now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinnerActive)
        startRefreshSpinner();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuinflater, menu, false);
  }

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

    @Override
  public boolean onOptionsItemSelected(MenuItem menuitem) {
    boolean flag = true;
      switch (menuitem.getItemId()) {
          case R.id.refresh: {
              savePreferences();
              expandPlaylist();
              Audio269482.getEventName();
              getActivityTitleForAnalytics();
              break;
          }

          case R.id.goto_current_track: {
              Toast.makeText(this, R.string.no_current_track, 1).show();
              break;
          }

          // Repeat choices need a loaded playlist. Without one the selection is passed on.
          case R.id.repeat_mode_off: {
              if (playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.OFF, null);
              } else {
                  flag = false;
              }
              break;
          }

          case R.id.repeat_mode_all: {
              if (playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
              } else {
                  flag = false;
              }
              break;
          }

          case R.id.repeat_mode_single: {
              if (playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
              } else {
                  flag = false;
              }
              break;
          }

          // Shuffle menu choices report false, so the superclass still sees the selection.
          case R.id.shuffle_mode_off: {
              setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
              flag = false;
              break;
          }

          case R.id.shuffle_mode_on: {
              setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
              flag = false;
              break;
          }

          case R.id.stop: {
              if (audioService != null) {
                  startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
              }
              break;
          }

          case R.id.share: {
              String s1 = "";
              if (audioService != null && audioService.hasTrack()) {
                  String title = audioService.getNowPlayingText();
                  // The placeholder no-track text is never shared as a title.
                  if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                      s1 = getString(R.string.listening_to, title);
                  }
                  AudioItem audioItem = audioService.getCurrentItem();
                  if (audioItem != null && audioItem.isRemote()) {
                      if (s1.length() > 0) {
                          s1 += " ";
                      }
                      s1 += audioItem.uri;
                  }
              } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                  s1 = getListeningToText(playlist.getCurrentItem());
              }
              String s2 = s1;
              if (s1.length() == 0) {
                  s2 = getString(R.string.listening_to, AppInfo.getAppName(this, listeningThemeColor));
              }
              Intent shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", s2);
              startActivity(shareIntent);
              break;
          }

          default: {
              flag = false;
              break;
          }
      }
    if (flag || super.onOptionsItemSelected(menuitem)) {
        flag = true;
    }
    return flag;
  }

    @Override
  protected void onPause() {
    super.onPause();
    savePreferences();
    retainingInstance = false;
  }

    @Override
  protected void onPrepareDialog(int i1, Dialog dialog) {
    super.onPrepareDialog(i1, dialog);
    if (i1 == 2) {
      // Each section below is shown (0) only when its text is non-empty; otherwise it is hidden
      // with GONE (8) so no empty heading remains.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textview != null)
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            textview.setText(trackInfoTitle);
          else
            textview.setText(getString(R.string.track_has_no_title));
        View view = trackInfoView.findViewById(R.id.artist_heading);
        View view1 = trackInfoView.findViewById(R.id.artist_line);
        TextView textview1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (view != null)
            view.setVisibility(0);
            if (view1 != null) {
                view1.setVisibility(0);
            }
                if (textview1 != null) {
                    textview1.setText(trackInfoArtist);
                    textview1.setVisibility(0);
                }
        }
          else {
              if (view != null) {
                  view.setVisibility(8);
              }
              if (view1 != null) {
                  view1.setVisibility(8);
              }
              if (textview1 != null) {
                  textview1.setVisibility(8);
              }
          }
        View view2 = trackInfoView.findViewById(R.id.album_heading);
        View view3 = trackInfoView.findViewById(R.id.album_line);
        TextView textview2 = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (view2 != null)
            view2.setVisibility(0);
          if (view3 != null) {
            view3.setVisibility(0);
          }
          if (textview2 != null) {
            textview2.setText(trackInfoAlbum);
            textview2.setVisibility(0);
          }
        }
          else {
              if (view2 != null) {
                  view2.setVisibility(8);
              }
              if (view3 != null) {
                  view3.setVisibility(8);
              }
              if (textview2 != null) {
                  textview2.setVisibility(8);
              }
          }
        view2 = trackInfoView.findViewById(R.id.year_heading);
        view3 = trackInfoView.findViewById(R.id.year_line);
        textview2 = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (view2 != null)
            view2.setVisibility(0);
          if (view3 != null) {
            view3.setVisibility(0);
          }
          if (textview2 != null) {
            textview2.setText(trackInfoYear);
            textview2.setVisibility(0);
          }
        }
          else {
              if (view2 != null) {
                  view2.setVisibility(8);
              }
              if (view3 != null) {
                  view3.setVisibility(8);
              }
              if (textview2 != null) {
                  textview2.setVisibility(8);
              }
          }
        view2 = trackInfoView.findViewById(R.id.shoutcast_heading);
        view3 = trackInfoView.findViewById(R.id.shoutcast_line);
        textview2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (view2 != null)
            view2.setVisibility(0);
          if (view3 != null) {
            view3.setVisibility(0);
          }
          if (textview2 != null) {
            textview2.setText(trackInfoShoutcast);
            textview2.setVisibility(0);
          }
        }
          else  {
              if (view2 != null) {
                  view2.setVisibility(8);
              }
              if (view3 != null) {
                  view3.setVisibility(8);
              }
              if (textview2 != null) {
                  textview2.setVisibility(8);
              }
          }
        view2 = trackInfoView.findViewById(R.id.description_heading);
        view3 = trackInfoView.findViewById(R.id.description_line);
        textview2 = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (view2 != null)
            view2.setVisibility(0);
          if (view3 != null) {
            view3.setVisibility(0);
          }
            if (textview2 != null) {
                textview2.setText(trackInfoDescription);
                textview2.setVisibility(0);
                final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null)
                    scrollview.post(new Runnable() {
                        @Override
                        public final void run() {

                            // The scroll is posted so it runs after layout. Restoring the saved
                            // offset before the text is measured would have no effect.
                            scrollview.scrollTo(0, trackInfoScrollY);
                        }
                    });
            }
        } else {
            if (view2 != null) {
                view2.setVisibility(8);
            }
            if (view3 != null) {
                view3.setVisibility(8);
            }

            if (textview2 != null) {
                textview2.setVisibility(8);
            }
        }
      }
    } else if (i1 == 3) {
      AudioItem audioitem = pendingTrackInfoItem;
      if (audioitem != null) {
        if (audioitem.type.isLive()) {
            // Stream metadata is fetched only when this URI is not the one that last returned an
            // unusable page. A known bad URI goes straight to the plain info dialog.
            if (isNewHtml(audioitem.uri)) {
                pendingTrackInfoItem = audioitem;
                MetadataFetchTask.ResultListener metadatalistener = new MetadataFetchTask.ResultListener() {
                    @Override
                    public final void onError(String s1, int j1) {
                    }

                    @Override
                    public final void onResult(AudioResult audiodata) {
                        // A null result means the page was unusable. Its URI is remembered so the
                        // same URI is not fetched again, and the progress dialog is closed without
                        // showing info.
                        if (audiodata == null) {
                            lastBadHtml = audioitem.uri;
                            removeDialog(3);
                        } else {
                            showTrackInfo(audioitem, audiodata);
                        }
                    }
                };
                trackInfoTask = new MetadataFetchTask(metadatalistener);
                trackInfoTask.execute(new String[]{
                        audioitem.uri
                });
            } else {
                showTrackInfo(audioitem, AudioResult.empty());
            }
        }
          else {
            pendingTrackInfoItem = audioitem;
            TrackInfoListener mediabitratelistener = new TrackInfoListener() {
                @Override
                public final void onTrackInfo(AudioResult audiodata) {
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    // The listener may run off the UI thread. The dialog is therefore removed on
                    // the UI thread, and the info dialog is posted after it.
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
                                        showTrackInfo(audioitem, audiodata);
                                    }
                                });
                            }
                        }
                    });
                }
            };
            if (audioitem.isAsset()) {
                trackInfoTask = new AssetInfoTask(mediabitratelistener);
                try {
                    String s1 = audioitem.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    // Assets are looked up under the playlist's audio folder when one is set, and
                    // under the bare URI when the folder is null or empty.
                    String path = folder != null && !"".equals(folder) ? folder + "/" + s1 : s1;
                    trackInfoTask.execute(new AssetFileDescriptor[]{
                            getAssets().openFd(path)
                    });
                } catch (IOException ioexception) {
                    ioexception.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    if (mainHandler != null)
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(Audio269482.this, getString(R.string.cannot_find_local_file, new Object[]{
                                        audioitem.title
                                }), 1).show();
                            }
                        });
                }
            } else {
                trackInfoTask = new FileInfoTask(mediabitratelistener);
                trackInfoTask.execute(new String[]{
                    audioitem.uri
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

    @Override
  public void onRequestPermissionsResult(int i1, String as[], int ai[])   {
    switch (i1) {

      case 3:
        // A grant for code 3 sets the alarm sound (type 4). An empty result array counts as a
        // denial.
        if (ai.length > 0 && ai[0] == 0) {
          setAsSound(pendingPermissionResult, 4);
        }
        break;

      case 2:
        if (ai.length > 0 && ai[0] == 0) {
          setAsSound(pendingPermissionResult, 2);
        }
        break;

      case 1:
        if (ai.length > 0 && ai[0] == 0) {
          setAsSound(pendingPermissionResult, 1);
        }
        break;

      default:
        super.onRequestPermissionsResult(i1, as, ai);
        break;
    }
    // The pending request is cleared on every outcome, including denial and unknown codes.
    pendingPermissionRequest = -1;
    pendingPermissionResult = -1;
  }

    @Override
  protected void onRestart()  {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus playliststatus = Audio269482_PlaylistManager.readStatus(this);
      if (playliststatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playliststatus == PlaylistStatus.SAVED) {
        // Reloads the saved playlist with a 24-hour maximum age (0x5265c00 ms = 86,400,000 ms).
        // Only a SAVED status takes this path; an EXPANDED status triggers a full expand instead.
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

    @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

    @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // A fetch still in progress is saved so onCreate can skip the 24-hour cache age and reopen it.
    if (pendingTrackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the info dialog is open, so that a rotation keeps
    // the reading position.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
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

    @Override
  protected void onStart()  {
    super.onStart();
    podcastPreferenceMode = PodcastPreferences.getPlayerType(this);
    // serviceBindRequested keeps a second bind from being issued while the first is still
    // connecting.
    if (!serviceBound && !serviceBindRequested)  {
      serviceBindRequested = true;
      // Binding with flag 1 (BIND_AUTO_CREATE) creates the service when it is not yet running.
      Intent intent = new Intent("com.velvavo.lgusndapplroffln.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
      bindService(intent, ServiceBinding, 1);
    }
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceBinding, 1);
    }
    if (audioServiceReceiver == null)  {
      IntentFilter intentfilter = new IntentFilter("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED");
      intentfilter.addAction("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentfilter.addAction("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED");
      intentfilter.addAction("com.velvavo.lgusndapplroffln.broadcast.TRACK_CHANGED");
      intentfilter.addAction("com.velvavo.lgusndapplroffln.broadcast.ERROR");
      intentfilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)  {
        registerReceiver(audioServiceReceiver, intentfilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentfilter1 = new IntentFilter("com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET");
      intentfilter1.addAction("com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR");
      intentfilter1.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, intentfilter1);
      }
    }
        if (playlistManagerReceiver == null)    {
            IntentFilter intentfilter2 = new IntentFilter("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentfilter2);
            }
        }
        updatePlaybackUi();
    }

    @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved on each stop unless a save is already in progress.
    if (playlistExpandable && !Audio269482_PlaylistManager.isSaving(this))
      requestSavePlaylist();
    if (cacheStatusTask != null)   {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }
    // Unbinding resets both flags so the next onStart binds again.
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
    // The cached views are dropped so that later lookups find the current layout.
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

    @Override
  protected void onToolbarSwatchReady(int swatchColorValue, int toolBarColorValue) {
    // Only a real swatch (not -1) recolors the controls background. The control colors are
    // reapplied in either case.
    if (swatchColorValue != -1)  {

      toolbarSwatchColorValue = swatchColorValue;
      LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearlayout != null)
        linearlayout.setBackgroundColor(toolbarSwatchColorValue);
    }
    applyColors(toolBarColorValue);
  }

    @Override
  protected void onUserLeaveHint() {
  }

    @Override
  protected void setContentView()   { setContentView(R.layout.audio_main); }

  int listeningThemeColor;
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

    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    private boolean blinkVisible, refreshPending, refreshSpinnerActive, needRefreshAction,
            playlistExpandable, retainingInstance;
    boolean showingTrackInfo;
    private int displayRotation, pendingPermissionRequest, pendingPermissionResult;
    private PlayerType podcastPreferenceMode;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private ServiceConnection ServiceBinding, cacheServiceBinding;
    private BlinkTimer blinkTask;

    private AudioService audioService;

    private AudioCacheService audioCacheService;
    private CacheStateTask cacheStatusTask;
    AudioItem pendingTrackInfoItem;

    private Toast toast;

    TrackInfoTask trackInfoTask;

    volatile String lastBadHtml;
    private int primaryColor, secondaryColor;
    private int toolbarSwatchColorValue;

    private Runnable seekUpdater;
    private static boolean sRetainedFlag = true;
    private final Handler mainHandler;
    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();
    private boolean serviceBindRequested, serviceBound, cacheServiceBound;
public class AudioServiceReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String s1 = intent.getAction();
    // Every service broadcast is ignored while the service is playing a playlist other than the
    // one shown here.
    if (!isPlayingCurrentPlaylist())
      return;
    if ("com.velvavo.lgusndapplroffln.broadcast.STATE_CHANGED".equals(s1)) {
      String s2 = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.STATE");
      intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.PLAYER_TYPE", 0);
      // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
      switch (AudioService.PlaybackState.valueOf(s2)) {
        case Playing:
          updatePlaybackUi();
          updatePlayPauseButtons(true);
          // Playing and Preparing stop the blink and force the label visible, so it is never left
          // hidden mid-blink.
          if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(0);
          }
          break;

        case Paused:
          updatePlayPauseButtons(false);
          if (blinkTask != null)
            blinkTask.start();
          break;

        case Stopped:
          if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTime("0:00");
          updatePlayPauseButtons(false);
          if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(0);
          }
          // After a stop, the title is cleared unless it already shows the no-track text.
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
            timeCurrentView.setVisibility(0);
          }
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTime("0:00");
          break;

        default:
          break;
      }
      // Any state change refreshes the whole list so per-row play indicators follow the service.
      RecyclerView.Adapter recyclerview_adapter = playlistRecycler.getAdapter();
      if (recyclerview_adapter != null)
        recyclerview_adapter.notifyDataSetChanged();
      return;
    }
    if ("com.velvavo.lgusndapplroffln.broadcast.POSITION_CHANGED".equals(s1)) {

      if (seekBar != null) {
          int i2 = intent.getIntExtra("com.velvavo.lgusndapplroffln.extra.SEEK_POSITION", 0);
        seekBar.setProgress(i2);
        setCurrentTime(TimeFormatter.format(i2));
        return;
      }
    } else {

      if ("com.velvavo.lgusndapplroffln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s1)) {
        s1 = intent.getStringExtra("com.velvavo.lgusndapplroffln.extra.NOW_PLAYING_TEXT");
        String s3 = s1;
        if (s1 == null || s1.length() == 0) {
          s3 = getString(R.string.no_track);
        } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
          s3 = "";
        }
        setTrackTitle(s3);
        return;
      }
      // TRACK_CHANGED is filtered for but has no handling here.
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
public class PlaylistManagerReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    boolean flag = true;
    String s1 = intent.getAction();
    if ("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s1)) {
      // flag stays true only when the service is bound and either has no playlist or already holds
      // this playlist. Only in that case is the loaded playlist pushed into the service again
      // below.
      if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
        flag = false;
      // The saved modes are read before the playlist is swapped. This way the freshly loaded
      // playlist takes the user's stored repeat and shuffle settings, not whatever was in the
      // file.
      Playlist.RepeatMode playlistrepeatmode = getRepeatMode();
      Playlist.ShuffleMode playlistshufflemode = getShuffleMode();
      Playlist playlist1 = Audio269482_PlaylistManager.getCurrentPlaylist();
      if (playlist1 != null) {
        playlist = playlist1;
        playlist.repeatMode = playlistrepeatmode;
        playlist.shuffleMode = playlistshufflemode;
        syncServicePlaylist(playlist);
        refreshPlaylistView();
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
        // Writes the loaded playlist back through the manager so that the saved file matches what
        // is now shown.
        requestSavePlaylist();
        if (flag) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
        }
        updatePlaybackUi();
        if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTask != null) {
          blinkTask.start();
        }
      }
      return;
    }
    if ("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s1)) {
      // When there is no saved playlist to load, fall back to building one from the resource
      // arrays.
      expandPlaylist();
      return;
    }
    if ("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s1)) {
      // Same rule as for PLAYLIST_LOADED. An expanded playlist replaces the service's playlist
      // only if the service is idle or already on this playlist.
      if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
        flag = false;
      Playlist.RepeatMode playlistrepeatmode1 = getRepeatMode();
      Playlist.ShuffleMode playlistshufflemode1 = getShuffleMode();
      Playlist playlist3 = Audio269482_PlaylistManager.getCurrentPlaylist();
      if (playlist3 != null) {
        playlist = playlist3;
        playlist.repeatMode = playlistrepeatmode1;
        playlist.shuffleMode = playlistshufflemode1;
        syncServicePlaylist(playlist);
        refreshPlaylistView();
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
        if (flag) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
        }
      }
      // The spinner is stopped even when the manager returned no playlist, so it never keeps
      // turning after an expand finishes.
      stopRefreshSpinner();
      return;
    }
    if ("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s1)) {
      return;
    }
    if ("com.velvavo.lgusndapplroffln.Audio269482.PlaylistManager.broadcast.ERROR".equals(s1)) {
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
    String s1 = intent.getAction();
    if (!"com.velvavo.lgusndapplroffln.SetRingtoneService.RINGTONE_SET".equals(s1)) {
      "com.velvavo.lgusndapplroffln.SetRingtoneService.ERROR".equals(s1);
    }
  }

  public SetRingtoneReceiver() {
    super();
  }
}

  // Reconciles the cache state of every playlist item with the files on disk and the player state.
  final class CacheStateTask extends AsyncTask {
    /**
     * activity must be set before execute, because every step reads it without a null check.
     */
    Audio269482 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      // Without a playlist or a bound cache service, nothing is checked and the list is not
      // refreshed.
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // AudioItem.empty() stands in when another playlist is playing, so no row matches as
          // current.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.matches(currentItem);
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A cached flag is cleared when storage is unavailable or the file has gone.
                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFilePresent(uri))) {
                  activity.audioCacheService.setDownloaded(uri, false);
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued items are started only when downloading is currently allowed. Live
                // streams and non-cacheable items are skipped.
                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    activity.audioCacheService.download(item.uri, false, false);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item's status follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused.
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
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // The list is redrawn only if some status changed and the task was not cancelled.
      if (!isCancelled() && changed && activity.playlistRecycler != null) {
        RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Fills the track info fields from the lookup result and shows dialog 2 in place of dialog 3.
   */
  static final class TrackInfoDialogListener implements TrackInfoListener
  {
      TrackInfoDialogListener(Audio269482 activity, AudioItem item)
      {
          this.activity = activity;
          this.item = item;
      }

      @Override
      public final void onTrackInfo(AudioResult trackInfo)
      {
          activity.removeDialog(3);
          activity.stopRefreshSpinner();
          activity.trackInfoTitle = item.title;
          // A null result leaves artist, album and year empty instead of null, so the fields still
          // update.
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
   * Passes the metadata fetch result on to the activity; most errors are dropped without notice.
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

          case -1: 
          case -3: 
              activity.lastBadHtml = errorMessage;
              break;
          }
      }

      final Audio269482 activity;
      final AudioItem item;
  }

  /**
   * Shows the track info dialog with only the item's title and description, and clears every
   * looked-up field.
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
