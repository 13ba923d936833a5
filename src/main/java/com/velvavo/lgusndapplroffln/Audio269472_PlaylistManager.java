/*
 * Runs playlist load, expand, save and cancel requests one intent at a time on the IntentService
 * worker thread, and reports each outcome as a broadcast. The current playlist lives in a static
 * field. A successful load or expand sets it, and expand and save read it. Each phase change goes
 * through setStatus, which updates a volatile field and also writes the status to private shared
 * preferences under "STATUS", so other components can poll it with getStatus. A CANCEL intent is
 * handled in onStartCommand on the main thread: it flags the service and cancels the active store
 * or expander, so the handler that is already running sees the cancellation.
 */
package com.velvavo.lgusndapplroffln;

import static com.velvavo.lgusndapplroffln.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist load, expand and save requests
 * delivered as {@link Intent}s with specific {@link Intent#setAction action requests},
 * with info received from {@link Intent#getExtras extras} and results sent back
 * via broadcasts.
 */
public class Audio269472_PlaylistManager extends IntentService {
    /**
     * The string passed to the superclass names the worker thread that IntentService creates.
     */
    public Audio269472_PlaylistManager() {
        super("Audio269472_PlaylistManager");
    }
    /**
     * Static, so it outlives any single service instance; it has no synchronization and is written
     * on the worker thread.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
    /**
     * The in-flight loader or saver and expander are kept in fields so that onStartCommand and
     * onDestroy, which run on the main thread, can cancel them; volatile lets the worker thread
     * see the change.
     */
    private volatile Playlist.PlaylistFile store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Returns the status last persisted by setStatus, or UNKNOWN if none is stored; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            getPrefsName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
        }
        return result;
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == LOADING || status == EXPANDING;
    }
    /**
     * EXPANDING counts here because an expand can end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * getStatus and setStatus both use this name, so the reader and the writer share one
     * preferences file.
     */
    private static String getPrefsName() {
        return "com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager";
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        // While saving, the store is left alone so a write in progress is not marked cancelled;
        // otherwise a pending or running load is flagged CANCELLED through its state field.
        if (status != SAVING && store != null) {
            boolean isLoading = store.isPending() || store.isRunning();
            if (isLoading) {
                store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            boolean isExpanding = expander.isPending() || expander.isRunning();
            if (isExpanding) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(LOADING);
                String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 hours (86400000 ms); loadPlaylist treats an older
                // file as stale.
                long maxAge = intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = null;
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns, because a cancelled load also
                    // yields null and must not be reported as "not loaded"; expander can still
                    // hold one left by an earlier EXPAND on this instance.
                    boolean canceledLoading = cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled();
                    if (canceledLoading) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // With no cancellation, a null result carries its reason in the status extra,
                    // for example STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                    if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared playlist; the status
                            // stays FRESH as loadPlaylist left it.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(EXPANDING);
                Playlist playlist = null;
                // Copied to a local so the expand works on one playlist even if the static field
                // is reassigned meanwhile.
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String canonicalId = original.id;
                // The caller must supply all four array ids; an absent extra gives 0, which
                // getStringArray rejects with Resources.NotFoundException.
                int filesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descsResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                // A null filename still passes this test because null is not equal to "", but
                // savePlaylist later rejects it with ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) ?
                    intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the original's id and title and copies its
                        // author, info, description and image before expand receives the file,
                        // title, description and type arrays in that order.
                        expander = new Playlist.PlaylistExpander(original.id, original.title);
                        if (expander != null) {
                            String[] files   = res.getStringArray(filesResId);
                            String[] titles  = res.getStringArray(titlesResId);
                            String[] descs   = res.getStringArray(descsResId);
                            String[] types   = res.getStringArray(typesResId);
                            expander.author    = original.author;
                            expander.info       = original.info;
                            expander.description = original.description;
                            expander.image      = original.image;
                            playlist = expander.expand(files, titles, descs, types).build();
                        }
                    }
                }
                // This is checked before the null test so a cancelled expand reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, canonicalId);
                    return;
                }
                if (playlist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, canonicalId);
                    return;
                } else {
                    // EXPANDED is set and broadcast before the optional save, which then moves the
                    // status to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(EXPANDED);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(broadcast);
                    }
                    if (saveAfter)
                        savePlaylist(playlist, filename);
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(SAVING);
                String filename = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                // Saves whatever the shared playlist is at this moment; if there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    /**
     * Returns a playlist only when the file loads without cancellation or failure and its age is
     * within maxAge. For example, with maxAge 86400000 and a timestamp two days old, the age is
     * 172800000, so the status becomes STALE and null is returned; a timestamp in the future
     * (negative age) is also stale, and a maxAge of 0 or less turns the age check off.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before load starts so that CANCEL or onDestroy can reach it while it
        // runs.
        store = new Playlist.PlaylistFile();
        if (store != null) {
            try {
                // The time is taken before loading so the duration of a slow load does not count
                // toward the file's age.
                long currentTime = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = currentTime - store.timestamp;
                    if (maxAge > 0L && (age < 0 || age > maxAge)) {
                        setStatus(STALE);
                    }
                    else {
                        playlist = store.readPlaylist(this);
                        setStatus(FRESH);
                    }
                }
                else if (store.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every failure path, whether a null playlist, a null or empty filename, or an IOException,
     * falls through to ERROR_SAVING and an error broadcast; only success returns early.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        boolean validSource = playlist != null;
        boolean validFilename = filename != null && !"".equals(filename);
        if (validSource && validFilename) {
            setStatus(SAVING);
            // Replaces any loader in store; onDestroy leaves it running while the status is
            // SAVING.
            store = new Playlist.PlaylistFile(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * commit writes synchronously on the worker thread, so the stored status is up to date before
     * the broadcast that follows it is sent.
     */
    private void setStatus(PlaylistStatus valueToSet) {
        status = valueToSet;
        final SharedPreferences prefs = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor pe = prefs.edit();
            if (pe != null) {
                pe.putString("STATUS", valueToSet.name());
                pe.commit();
            }
        }
    }
    /**
     * The status extra reflects the most recent setStatus, so callers set the status first; the
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String expandable) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
        if (null != filename)
            broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
        if (null != expandable)
            broadcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", expandable);
        sendBroadcast(broadcast);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269472.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is never reset, so once set every later load or expand handled by this
                // instance is treated as cancelled.
                cancelled = true;
                if (store != null)
                    store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
