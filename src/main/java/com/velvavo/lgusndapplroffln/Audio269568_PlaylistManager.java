package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves one playlist on a worker thread, reporting each
 * outcome by broadcast and recording its status in shared preferences so other components can read
 * it.
 */
public class Audio269568_PlaylistManager extends IntentService 
{   
    
    ////////////////////////////////////////////////////////////////////////////
    // ACTION 'COLS'
    ////////////////////////////////////////////////////////////////////////////
	/**
	 * action: load the playlist
	 */
	public static final String ACTION_LOAD = "com.velvavo.lgusndapplroffln.Audio269568.PlaylistManager.action.LOAD";
    /**
     * action: expand the playlist
     */
    public static final String ACTION_EXPAND = "com.velvavo.lgusndapplroffln.Audio269568.PlaylistManager.action.EXPAND";
    /**
     * action: save the playlist
     */
    public static final String ACTION_SAVE = "com.velvavo.lgusndapplroffln.Audio269568.PlaylistManager.action.SAVE";
    /**
     * action: cancel playlist manager current job
     */
    public static final String ACTION_CANCEL = "com.velvavo.lgusndapplroffln.Audio269568.PlaylistManager.action.CANCEL";
    
    
    ////////////////////////////////////////////////////////////////////////////
    // BROADCAST "COLS"
    ////////////////////////////////////////////////////////////////////////////
    /**
     * broadcast: playlist has loaded successfully
     */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.velvavo.lgusndapplroffln.Audio269568.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * broadcast: playlist could not be loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvavo.lgusndapplroffln.Audio269568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * broadcast: playlist has expanded successfully
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvavo.lgusndapplroffln.Audio269568.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * broadcast: playlist has saved successfully
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.velvavo.lgusndapplroffln.Audio269568.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * broadcast: some type of error has occurred. see extras for more info
     * @see #EXTRA_STATUS
     * @see #EXTRA_FILENAME
     * @see #EXTRA_PLAYLIST_ID
     */
    public static final String BROADCAST_ERROR = "com.velvavo.lgusndapplroffln.Audio269568.PlaylistManager.broadcast.ERROR";
    
    ////////////////////////////////////////////////////////////////////////////
    // EXTRA 'COLS'
    ////////////////////////////////////////////////////////////////////////////
	/**
	 * extra: playlist filename
	 */
	public static final String EXTRA_FILENAME = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
    /**
     * extra: optional - the max age a playlist file can have
     * default: 86400000 milliseconds
     */
    public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * extra: required - the resource id of the string array containing all the urls/files
	 */
	public static final String EXTRA_FILES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * extra: required - the resource id of the string array containing all the titles
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * extra: required - the resource id of the string array containing all the descriptions
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * extra: required - the resource id of the string array containing all the track types
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * extra: optional - set to true if playlist should save after expanding
     * default: false
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * extra: playlist status. optional
     * @see PlaylistStatus
     */
    public static final String EXTRA_STATUS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";
    /**
     * extra: the id of playlist. optional
     */
    public static final String EXTRA_PLAYLIST_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so the playlist outlives this service instance and is shared with any code in the
     * process that calls the getter.
     */
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist value) {
    	currentPlaylist = value;
    }
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Reads the status written by setStatus; returns UNKNOWN when nothing has been stored yet. A
     * stored name that is not a PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269568.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
    	return value;
    }
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING also counts as loading, because an expansion builds a new playlist.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING also counts as saving, because an expansion can end in a save.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    // internal private members
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Uses commit rather than apply, so the status is on disk before the next step runs and a
     * reader in another component sees it right away.
     */
    private void setStatus(PlaylistStatus value) {
    	status = value;
    	
		SharedPreferences prefs = getSharedPreferences("com.velvavo.lgusndapplroffln.Audio269568.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
    }
    
	public Audio269568_PlaylistManager() {
		super("Audio269568_PlaylistManager");
	}
	
	/** {@inheritDoc} */
	@Override
	public void onCreate() {
		super.onCreate();
	}

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, on the main thread, because onHandleIntent runs intents one at a
        // time. A cancel queued there would only run after the job it is meant to stop.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		// Setting the loader state to CANCELLED is how a running load or save is told to
            		// stop; this service has no other way to interrupt it.
            		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; 
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
                // The cancel intent is still passed to super below, so it is queued and later
                // reaches the empty ACTION_CANCEL branch.
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING...
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default maximum age is 86400000 ms, which is 24 hours.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000);
            	
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(
        				filename, // filename
        				null // playlist id
            		);
            		return;
            	}
            	
            	// Checked after the load returns, because a cancel can arrive from the main thread
            	// while the load is still running.
            	Playlist p = loadPlaylist(filename, maxAge);
            	if (cancelled || 
            		(loader != null && loader.isCancelled()) || 
            		(expander != null && expander.isCancelled())) 
            	{
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(
        				filename, // filename
        				null // playlist id
            		);
            		return;
            	}
            	
    			if (p != null) {
        			if (p != null) {
            			Intent broadcast = new Intent();
            			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			// The new playlist is stored before the broadcast is sent, so a receiver
            			// that calls getCurrentPlaylist gets the new one.
            			currentPlaylist = p;
            			broadcast.putExtra(EXTRA_FILENAME, filename);
            			sendBroadcast(broadcast);
        			}
    			}
    			else {
        			Intent broadcast = new Intent();
        			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
        			// ERROR_LOADING, so receivers can tell why the load failed.
        			broadcast.putExtra(EXTRA_STATUS, status.name());
        			broadcast.putExtra(EXTRA_FILENAME, filename);
        			sendBroadcast(broadcast);    				
    			}
            	
            } else if (ACTION_EXPAND.equals(action)) {
            	// EXPANDING...
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expanding works on the playlist left by an earlier LOAD or EXPAND; if there is
            	// none, the request fails with no playlist id.
            	Playlist current = currentPlaylist;
            
                if (current != null) {
                	String id = current.id;
                	
                	// Resource ids default to 0. An id that is missing or invalid makes
                	// getStringArray throw Resources.NotFoundException, which is not caught here.
                	final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A save needs both the flag and a filename. A null filename still passes this
                	// check, but savePlaylist then rejects it and reports ERROR_SAVING.
                	final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                	
                	// attempt to expand
                	Playlist playlist = null;
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(
                			null, // filename
                			id // playlist id
                		);
                		return;
                	}
                	else if (current != null) {
                		Resources resources = getResources();
                		if (resources != null) {
                			// The metadata of the current playlist (id, name, description, author,
                			// version, source) is carried over to the expanded one.
                			expander = new Playlist.PlaylistExpander(current.id, current.title);
                			if (expander != null) {
                				String[] f = resources.getStringArray(files);
                				String[] t = resources.getStringArray(titles);
                				String[] d = resources.getStringArray(descriptions);
                				String[] tt = resources.getStringArray(trackTypes);
                				expander.description = current.description;
                				expander.author = current.author;
                				expander.version = current.version;
                				expander.source = current.source;
                				playlist = expander.expand(f, t, d, tt).build();
                			}
                		}
                	}
                	
                	if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(
            				null, // filename
            				id // playlist id
                		);
                	}
                	else if (playlist != null) {

                		// successful playlist expanded!
                		setStatus(PlaylistStatus.EXPANDED);
    					if (playlist != null) {
                			Intent broadcast = new Intent();
                			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                			// The expanded playlist replaces the current one before the broadcast
                			// and before the optional save.
                			currentPlaylist = playlist;
                			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                			sendBroadcast(broadcast);
    					}
    					
    					if (save) {
    						savePlaylist(playlist, filename);
    					}
                	}
                	else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(
                			null, // filename 
                			id // playlist id
                		);
                	}
                }
                else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(
        				null, // filename
        				null // playlist id
            		);
                }
            	
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);

            	// save the current playlist.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }	
    
	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		// While a save is in progress, the file writer is left running when the service is
		// destroyed, so the write can finish. A load is stopped.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    // internally used methods
    // =========================================================================
    // load/save a playlist    

    /**
     * Returns the playlist loaded from the specified filename.
     * @param filename the name of the file to load.
     * @param maxAge the max milliseconds a playlist file can exist 
     * before it expires. if this value is zero or less then there is no 
     * expiration. if expired then nothing is returned.
     * @return returns the loaded playlist or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	// Returns null when the file could not be opened, was cancelled, had expired, or failed to
    	// read.
    	Playlist p = null;    	   	
    	
    	loader = new Playlist.PlaylistFile();
    	if (loader != null) {
    		try {
    			// The time is taken before opening the file, so the time spent opening does not
    			// count toward the file's age.
    			final long now = System.currentTimeMillis();
    			loader.load(this, filename);
        		if (loader.isCancelled() || loader.hasFailed()) {
        			// cancelled or unable to open the file...
        			if (loader.hasFailed()) {
        				setStatus(PlaylistStatus.ERROR_LOADING);
        			}
        		}
        		else if (maxAge > 0) {
        			long age = now - loader.timestamp;
    				// A negative age means the file's modified time is in the future; that is
    				// treated as expired too.
    				if (age < 0 || age > maxAge) {
    					// file expired...
    					setStatus(PlaylistStatus.STALE);
    				}
    				else {
                		p = loader.readPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    				}
        		} 
        		else {
        			// no expiration...
            		p = loader.readPlaylist(this);
                	setStatus(PlaylistStatus.FRESH);
        		}
    		} catch (FileNotFoundException e) {
    			// not found...
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return p;
    }
    
    /**
     * saves the playlist under the specified filename.
     * broadcasts success or error.
     * @param playlist the playlist to save
     * @param filename the name of the file to save the playlist under
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist or an empty or null filename skips the write and falls through to the
    	// ERROR_SAVING broadcast below.
    	if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);

	    	// This replaces the loader field, so a later cancel or onDestroy acts on this writer.
	    	loader = new Playlist.PlaylistFile(playlist);
	    	if (loader != null) {
		    	try {
					loader.save(this, filename);
			    	setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(Audio269568_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					// Returning here keeps the error broadcast below for failures only.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(
			filename, // filename
			null // playlist_id
		);    	
    }
    
    /**
     * convenience method for broadcasting errors.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);    		    	
    }
}
