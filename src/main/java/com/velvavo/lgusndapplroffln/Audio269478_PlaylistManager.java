/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a playlist file and
 * checks its age. EXPAND builds a new playlist from four string-array resources, using the current
 * playlist's metadata. SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through readStatus and the is... helpers, and each outcome is announced by a broadcast
 * carrying the filename, status or playlist id. The loaded or expanded playlist is kept in a
 * static field shared through the getter and setter. A CANCEL intent is acted on early in
 * onStartCommand, which flags the loader and expander before queued work reaches them.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in response to intent actions and
 * reports the results through broadcasts.
 */

public class Audio269478_PlaylistManager extends IntentService {
    /**
     * 分析列表文件
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * 播放列表处理类
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * 当前播放列表
     */
    private static Playlist currentPlaylist;
    /**
     * 是否取消
     */
    private volatile boolean cancelled;
    /**
     * 播放列表状态
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * 构造函数
     */
    public Audio269478_PlaylistManager() {
        // The name passed to IntentService labels the worker thread that runs onHandleIntent.
        super("Audio269478_PlaylistManager");
    }

    /**
     * 获取当前播放列表
     */
    static Playlist getCurrentPlaylist() {
        // Returns the static playlist last stored by a successful load or expand, or by
        // setCurrentPlaylist; it is null until one is set.
        return currentPlaylist;
    }

    /** 从文件加载 */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stays null unless the file loads without being cancelled or failing and is young enough;
        // every other path only records a status.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not add to
                // the measured age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                //确认访问列表是否加载
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    //如果不满足要求，列表的过期状态
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        saveStatus(PlaylistStatus.STALE);
                    } else {
                        //成功赋出结果列表
                        playlist = playlistLoader.readPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the current status stored in preferences.
     *
     * @param context
     * @return stored status of playlist manager, or
     * {@link com.velvavo.lgusndapplroffln.PlaylistStatus#UNKNOWN} if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Defaults to UNKNOWN when no STATUS key has been written yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269478.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
        }
        return status;
    }

    /**
     * Replaces the playlist shared through the static field; onHandleIntent calls this after a
     * successful load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * 保存播放列表
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            saveStatus(PlaylistStatus.SAVING);
            // The loader field now holds a saver built from the playlist, so onDestroy and CANCEL
            // act on this object during the write.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                saveStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.velvavo.lgusndapplroffln.Audio269478.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here skips the error handling below; only rejected input or an
                // IOException reaches it.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * 保存播放状态
     */
    private void saveStatus(PlaylistStatus status) {
        // The field is set first so that broadcastError and the NOT_LOADED broadcast read the
        // latest status. The preference copy is what readStatus and the is... helpers see from
        // other components.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269478.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before the next step on
                // this worker thread runs.
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.velvavo.lgusndapplroffln.Audio269478.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name()); // always there
        if (filename != null) {
            intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /** 确认是否在解析 */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the field, so any context can call it without a
        // service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** 确认是否或者读取或者解析 */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * 确认是否保存或者解析 */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write in progress is not cut short;
        // otherwise a pending or running loader is marked CANCELLED. The expander is cancelled in
        // either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on one worker thread, handling one intent at a time in arrival
        // order.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.velvavo.lgusndapplroffln.Audio269478.PlaylistManager.action.LOAD".equals(action)) {
                saveStatus(PlaylistStatus.LOADING);
                String filename  = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, which is one day.
                long   maxAge    = intent.getLongExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                Playlist playlist = null;
                // A missing or empty filename goes straight to ERROR_LOADING without creating a
                // loader.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    //不是要求取消或者读取或者解析播放列表信息
                    if ((!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()))
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // A null playlist here means loadPlaylist already recorded STALE,
                        // NOT_FOUND or ERROR_LOADING, and that status travels in the NOT_LOADED
                        // broadcast.
                        if (playlist != null) {
                            //广播读取列表成功
                            if (playlist != null) {
                                Intent bcast = new Intent();
                                bcast.setAction("com.velvavo.lgusndapplroffln.Audio269478.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                //保存我们查看过的列表
                                setCurrentPlaylist(playlist);
                                bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(bcast);
                            }
                        } else {
                            //广播列表未打开或者解析
                            Intent bcast = new Intent();
                            bcast.setAction("com.velvavo.lgusndapplroffln.Audio269478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS", status.name());
                            bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bcast);
                        }
                    } else {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.velvavo.lgusndapplroffln.Audio269478.PlaylistManager.action.EXPAND".equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                //从资源文件下解析播放列表
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                //当前播放的列表
                Playlist current = getCurrentPlaylist();
                String playlistId = null;
                if (current != null) {
                    playlistId = current.id;
                    int filesResId   = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID",   0);
                    int titlesResId  = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID",  0);
                    int descsResId   = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",   0);
                    int typesResId   = intent.getIntExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",   0);
                    String filename  = intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME");
                    //是否保存列表文件
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A CANCEL that arrived before this intent is honoured here, before any
                    // resources are read.
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the current playlist's id and title and copies
                            // its author, info, description and image, so the expanded playlist
                            // carries the same metadata.
                            playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (playlistExpander != null) {
                                String[] files  = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs  = res.getStringArray(descsResId);
                                String[] types  = res.getStringArray(typesResId);
                                playlistExpander.author = current.author;
                                playlistExpander.info = current.info;
                                playlistExpander.description = current.description;
                                playlistExpander.image = current.image;
                                playlist = playlistExpander.expand(files, titles, descs, types).build();
                            }
                        }
                    }
                    // Cancellation during expansion takes priority over a built playlist, which is
                    // then dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        //广播解析列表信息
                        saveStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction("com.velvavo.lgusndapplroffln.Audio269478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            //保存解析的列表
                            setCurrentPlaylist(playlist);
                            bcast.putExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(bcast);
                        }

                        /* 如果需要则保存 */
                        if (saveAfterExpanding) {
                            // Saving runs on this same worker thread, so SAVING and then SAVED or
                            // ERROR_SAVING follow EXPANDED, and a second broadcast reports the
                            // result.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // couldn't get the current playlist;  error not cancellation
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.velvavo.lgusndapplroffln.Audio269478.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored before savePlaylist checks its input, so a null current
                // playlist shows SAVING briefly and then ERROR_SAVING.
                saveStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        getCurrentPlaylist(),
                        intent.getStringExtra("com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME"));
            } else if ("com.velvavo.lgusndapplroffln.Audio269478.PlaylistManager.action.CANCEL".equals(action)) {
                //Do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs as each intent arrives, ahead of the worker's queue, so the volatile flags
        // reach work that is already running on the worker thread.
        if (intent != null && "com.velvavo.lgusndapplroffln.Audio269478.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // The CANCEL intent is still passed on below.
        }
        // Passing CANCEL on queues it as well; onHandleIntent does no work for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
