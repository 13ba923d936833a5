/*
 * Runs playlist load, expand and save requests as queued intents on a worker thread. The resulting
 * playlist is shared through a static field. Progress is reported two ways: a status persisted in
 * private shared preferences, which the static getters read, and broadcasts for the loaded,
 * not-loaded, expanded, saved and error outcomes. A CANCEL intent is intercepted on the main
 * thread in onStartCommand, where it flags the instance and cancels the live loader or expander.
 * The worker checks those flags after each long step and turns a cancelled result into a
 * cancellation error. Expanding needs a playlist that is already loaded and may save it
 * afterwards.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269569_PlaylistManager extends IntentService
{
  //--------------------------------------------------------------
  static Playlist getCurrentPlaylist()
  {
    // Static, so it is shared by every caller in the process; a successful LOAD or EXPAND replaces
    // it.
    return (Audio269569_PlaylistManager.currentPlaylist);
  }

  //--------------------------------------------------------------
  static PlaylistStatus getStatus(ContextWrapper ctx)
  { PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Reads the persisted status rather than a service field, so callers need no running instance
    // and see the last value any instance committed; mode 0 is the private mode.
    SharedPreferences p = ctx.getSharedPreferences(Audio269569_PlaylistManager.PREFERENCES_NAME, 0);

    if (
      (p != null) &&
      p.contains(Audio269569_PlaylistManager.PREFERENCE_STATUS)
    )
      status = PlaylistStatus.valueOf(p.getString(Audio269569_PlaylistManager.PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));

    return (status);
  }

  //--------------------------------------------------------------
  static boolean isExpanding(ContextWrapper ctx)
  {
    return (Audio269569_PlaylistManager.getStatus(ctx) == PlaylistStatus.EXPANDING);
  }

  //--------------------------------------------------------------
  static boolean isSavingOrExpanding(ContextWrapper ctx)
  { PlaylistStatus status = Audio269569_PlaylistManager.getStatus(ctx);

    // Like the other predicates, this re-reads preferences on each call, so two calls can see
    // different states.
    return (
      (status == PlaylistStatus.SAVING) ||
      (status == PlaylistStatus.EXPANDING)
    );
  }

  //--------------------------------------------------------------
  static boolean isLoadingOrExpanding(ContextWrapper ctx)
  { PlaylistStatus status = Audio269569_PlaylistManager.getStatus(ctx);

    return (
      (status == PlaylistStatus.LOADING) ||
      (status == PlaylistStatus.EXPANDING)
    );
  }

  //--------------------------------------------------------------
  static void setCurrentPlaylist(Playlist p)
  {
    // Callers must set this before sending EXPAND or SAVE, since both read it when handled on the
    // worker thread.
    Audio269569_PlaylistManager.currentPlaylist = p;
  }

  //--------------------------------------------------------------
  // THREAD MANAGEMENT
  //--------------------------------------------------------------
  // Thread management

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  //--------------------------------------------------------------
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  { String action = null;

    if (intent != null)
      action = intent.getAction();

    // onStartCommand runs on the main thread as soon as the intent arrives, not behind queued
    // work, which is why it can interrupt a load or expand already running in onHandleIntent.
    if ("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.action.CANCEL".equals(action))
    { // Cancel any ongoing operations

      // Set only here and cleared only in the constructor, so it also affects later LOAD and
      // EXPAND intents handled by this same instance.
      this.cancelled = true;

      // Stop/destroy running loader/expander

      if (this.loader != null)
        this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

      if (this.expander != null)
        this.expander.cancel();

      // The CANCEL intent is still queued to onHandleIntent, where it does nothing.
    }

    // The superclass queues the intent for onHandleIntent on the worker thread.
    return (super.onStartCommand(intent, flags, startId));
  }

  //--------------------------------------------------------------
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      // Load playlist from files

      if ("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.action.LOAD".equals(action))
      { Playlist p = null;

        // Committed before any work starts, so isLoadingOrExpanding is already true while the file
        // is read.
        this.setStatus(PlaylistStatus.LOADING);

        final String fName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
        // Without the extra, the maximum age is 86400000 ms, that is 24 hours; a value of zero or
        // less disables the age check in loadPlaylist.
        final long maxAge = intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if ((fName == null) || "".equals(fName))
        {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(fName, null);
        }
        else
        {
          p = this.loadPlaylist(fName, maxAge);

          // A cancel from any of three sources suppresses the normal result: the instance flag,
          // the loader's own state, or an expander left from an earlier EXPAND.
          if (
            (!this.cancelled) && // Cancelled, don't rebroadcast result
            ((this.loader == null) || !this.loader.isCancelled()) &&
            ((this.expander == null) || !this.expander.isCancelled())
          )
          {
            if (p != null)
            { Intent response = null;

              if (p != null)
              {
                response = new Intent();
                response.setAction("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.broadcast.PLAYLIST_LOADED");
                response.addCategory(Intent.CATEGORY_DEFAULT);

                Audio269569_PlaylistManager.setCurrentPlaylist(p);

                response.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", fName);
                this.sendBroadcast(response);
              }
              // Note: status already set by loader
            }
            else
            { // Unable to load playlist, notify
              // This is whatever loadPlaylist left: for example STALE for an old file, NOT_FOUND,
              // ERROR_LOADING, or LOADING itself if the loader was cancelled or failed without
              // throwing.
              String status = this.status.name();

              Intent response = new Intent();
              response.setAction("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              response.addCategory(Intent.CATEGORY_DEFAULT);
              response.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status);
              response.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", fName);
              this.sendBroadcast(response);
            }
          }
          else
          {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(fName, null);
          }
        }
      }
      else if ("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.action.EXPAND".equals(action))
      { Playlist p = null;
        // EXPAND starts from the playlist currently held in the static field, not from a file.
        Playlist orig = Audio269569_PlaylistManager.getCurrentPlaylist();
        String playlistId = null;

        this.setStatus(PlaylistStatus.EXPANDING);

        if (orig != null)
        {
          playlistId = orig.id;
          // Each resource id defaults to 0 when the extra is missing.
          final int filesId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String fName = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
          // Only an empty name disables saving here; a null name still passes, and savePlaylist
          // then reports ERROR_SAVING.
          boolean saveAfterExpanding = (
            !"".equals(fName) &&
            intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
          );

          if (this.cancelled)
          { // Cancelled, don't rebroadcast result

            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, orig.id);

            p = null;
            // Returns before any expander is created, so nothing is left for onDestroy to cancel.
            return;
          }
          else if (orig != null)
          {
            final Resources r = this.getResources();

            if (r != null)
            {
              // The new expander takes the original's id and title; the other descriptive fields
              // are copied just below.
              this.expander = new Playlist.PlaylistExpander(orig.id, orig.title);

              if (this.expander != null)
              { final String[] files = r.getStringArray(filesId);
                final String[] titles = r.getStringArray(titlesId);
                final String[] descriptions = r.getStringArray(descriptionsId);
                final String[] trackTypes = r.getStringArray(trackTypesId);

                this.expander.description = orig.description;
                this.expander.author = orig.author;
                this.expander.category = orig.category;
                this.expander.image = orig.image;

                // Runs synchronously on the worker thread, and a CANCEL arriving meanwhile reaches
                // it through the volatile expander field.
                p = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Checked even when a playlist was built, so a cancel during expand discards the result
          // instead of publishing it.
          if (
            (this.expander != null) &&
            this.expander.isCancelled()
          )
          { // Cancelled, don't rebroadcast result

            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
          }
          else if (p != null)
          { Intent response = null;

            this.setStatus(PlaylistStatus.EXPANDED);

            if (p != null)
            {
              response = new Intent();
              response.setAction("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              response.addCategory(Intent.CATEGORY_DEFAULT);

              Audio269569_PlaylistManager.setCurrentPlaylist(p);

              response.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", p.id);
              this.sendBroadcast(response);
            }

            // Runs after the EXPANDED broadcast, so listeners see the status move from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              this.savePlaylist(p, fName);
          }
          else
          { // Unable to expand playlist

            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
          }
        }
        else
        { // Unable to expand because original playlist not currently loaded

          // With no current playlist, the error broadcast carries neither a file name nor a
          // playlist id.
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
      }
      else if ("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.action.SAVE".equals(action))
      {
        this.setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current when the intent is handled, not when it was sent.
        this.savePlaylist(Audio269569_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.action.CANCEL".equals(action))
      {
        // Already handled in onStartCommand
      }
    }
  }

  //--------------------------------------------------------------
  @Override
  public void onDestroy()
  {
    // Loading is cut short on destroy, but not during a save, so a save that is being written is
    // left to complete.
    if (
      (this.status != PlaylistStatus.SAVING) && // Always complete saving
      (this.loader != null) &&
      (this.loader.isPending() || this.loader.isLoading())
    )
      this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

    if (
      (this.expander != null) &&
      (this.expander.isRunning() || this.expander.isPending())
    )
      this.expander.cancel();

    super.onDestroy();
  }

  //--------------------------------------------------------------
  public Audio269569_PlaylistManager()
  {
    // The name passed to the superclass names its worker thread.
    super("Audio269569_PlaylistManager");

    this.cancelled = false;
    this.status = PlaylistStatus.UNKNOWN;
    this.loader = null;
    this.expander = null;
  }

  //--------------------------------------------------------------
  // PRIVATE METHODS
  //--------------------------------------------------------------
  private Playlist loadPlaylist(String fileName, long ifYoungerThanMillisecs)
  { Playlist p = null;

    // Stored in the field before loading so a CANCEL on the main thread can reach the same loader.
    this.loader = new Playlist.PlaylistFile();

    if (this.loader != null)
    {
      // Taken before loading, so the time spent reading the file does not count towards the file's
      // age.
      long now = System.currentTimeMillis();

      try
      {
        this.loader.load(this, fileName);

        if (
          !this.loader.isCancelled() &&
          !this.loader.hasFailed()
        )
        { long age = (now - this.loader.timestamp);

          // Example: with a maximum of 86400000 and a file saved one hour earlier, age is 3600000
          // and the playlist is read; a timestamp in the future gives a negative age and counts as
          // STALE.
          if (
            (ifYoungerThanMillisecs <= 0) ||
            ((age >= 0) && (age <= ifYoungerThanMillisecs))
          )
          {
            // Only a fresh file is parsed into a playlist; a stale one returns null without being
            // read.
            p = this.loader.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
          }
          else
          { // Playlist older than specified maximum age, set status
            // accordingly

            this.setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException fnfe)
      {
        // Caught before IOException because it is a subclass, so a missing file gets its own
        // status instead of ERROR_LOADING.
        this.setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return (p);
  }

  //--------------------------------------------------------------
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if (
      (playlist == null) ||
      (fileName == null) ||
      "".equals(fileName)
    )
    {
      // The status is set before broadcastError, which copies the current status into the
      // broadcast.
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
      return;
    }

    this.setStatus(PlaylistStatus.SAVING);

    // Replaces the loader field with one built from the playlist, so onDestroy and CANCEL act on
    // this save's file object.
    this.loader = new Playlist.PlaylistFile(playlist);

    if (this.loader == null)
    {
      return;
    }

    try
    {
      this.loader.save(this, fileName);
      // SAVED is committed before the broadcast, so a receiver that calls getStatus already sees
      // it.
      this.setStatus(PlaylistStatus.SAVED);
      Intent response = new Intent();
      response.setAction("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.broadcast.PLAYLIST_SAVED");
      response.addCategory(Intent.CATEGORY_DEFAULT);
      response.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", fileName);
      this.sendBroadcast(response);
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
    }
  }

  //--------------------------------------------------------------
  private void setStatus(PlaylistStatus status)
  {
    // The field feeds broadcast extras on this instance; the preference feeds the static getters.
    this.status = status;
    SharedPreferences p = this.getSharedPreferences(Audio269569_PlaylistManager.PREFERENCES_NAME, 0);

    if (p != null)
    {
      SharedPreferences.Editor edit = p.edit();

      if (edit != null)
      {
        edit.putString(Audio269569_PlaylistManager.PREFERENCE_STATUS, status.name());
        // commit writes synchronously, so the new status is stored before the next step runs
        // rather than later in the background.
        edit.commit();
      }
    }
  }

  //--------------------------------------------------------------
  private void broadcastError(String fileName, String playlistId)
  {
    Intent response = new Intent();
    response.setAction("com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager.broadcast.ERROR");
    response.addCategory(Intent.CATEGORY_DEFAULT);
    // Uses the current status, so every caller sets the status first.
    response.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", this.status.name());

    if (fileName != null)
      response.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", fileName);

    if (playlistId != null)
      response.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);

    this.sendBroadcast(response);
  }

  //--------------------------------------------------------------
  // INSTANCE VARIABLES
  //--------------------------------------------------------------
  private volatile boolean cancelled;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile PlaylistStatus status;
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;

  //--------------------------------------------------------------
  // CONSTANTS
  //--------------------------------------------------------------
  private static final String PREFERENCES_NAME = "com.velvavo.lgusndapplroffln.Audio269569.PlaylistManager";
  private static final String PREFERENCE_STATUS = "STATUS";

  //--------------------------------------------------------------
  // CLASS VARIABLES
  //--------------------------------------------------------------
  private static Playlist currentPlaylist = null;
}
