/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * through broadcasts and through a status saved in private SharedPreferences. LOAD reads a
 * playlist file and accepts it only if its timestamp is within a maximum age. EXPAND rebuilds the
 * current playlist from four string-array resources, and SAVE writes the current playlist to a
 * file. A successful load or expand replaces the static current playlist before its broadcast goes
 * out, so receivers read the playlist through getCurrentPlaylist. CANCEL is caught in
 * onStartCommand, which marks the active loader or expander cancelled while onHandleIntent is
 * still working on the worker thread.
 */
package com.velvavo.lgusndapplroffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269520_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and read by other components through getCurrentPlaylist; set by
	 * setCurrentPlaylist and by a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent assigns and uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Holds the value last passed to setStatus; sendErrorBroadcast and the NOT_LOADED broadcast
	 * read it, so setStatus must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, this is never reset on this instance, so every later LOAD or EXPAND it handles is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled = false;
	
    
	public static final String ACTION_LOAD = "com.velvavo.lgusndapplroffln.Audio269520.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.velvavo.lgusndapplroffln.Audio269520.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.velvavo.lgusndapplroffln.Audio269520.PlaylistManager.action.EXPAND";
	
	public static final String EXTRA_FILES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME";
	/**
	 * Carries a PlaylistStatus name, such as NOT_FOUND or CANCELLED_LOADING.
	 */
	public static final String EXTRA_STATUS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * When this extra is absent the limit is one day, and a value of zero or less turns the age
	 * check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String ACTION_CANCEL = "com.velvavo.lgusndapplroffln.Audio269520.PlaylistManager.action.CANCEL";
	/**
	 * Private preferences file that keeps the last status under the STATUS key, so it can be read
	 * without a reference to the service.
	 */
	private static final String SHARED_PREFS_FILENAME = "com.velvavo.lgusndapplroffln.Audio269520.PlaylistManager";
	private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.velvavo.lgusndapplroffln.Audio269520.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velvavo.lgusndapplroffln.Audio269520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.velvavo.lgusndapplroffln.Audio269520.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velvavo.lgusndapplroffln.Audio269520.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_ERROR = "com.velvavo.lgusndapplroffln.Audio269520.PlaylistManager.broadcast.ERROR";
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	/**
	 * Returns UNKNOWN when the key has never been written; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus( final ContextWrapper context ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences( SHARED_PREFS_FILENAME, Context.MODE_PRIVATE );
		
		if ( sp != null ) {
			if ( sp.contains( SHARED_PREFS_STATUS_KEY ) ) {
				String statusStr = sp.getString( SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name() );
				result = PlaylistStatus.valueOf( statusStr );
			}
		}
		
		return result;
	}
	
	
	/**
	 * EXPANDING counts as loading here and also in isSaving, since an expand can end with a save.
	 */
	static boolean isLoading( final ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return ( ( status == PlaylistStatus.LOADING ) ||
				 ( status == PlaylistStatus.EXPANDING ) );
	}
	
	static boolean isExpanding( final ContextWrapper context ) {
		return ( readStatus( context ) == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSaving( final ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return ( ( status == PlaylistStatus.SAVING ) ||
				 ( status == PlaylistStatus.EXPANDING ) );
	}
	
	static void setCurrentPlaylist( final Playlist p ) {
		currentPlaylist = p;
	}
	
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast; an IOException from save ends the same way, while success returns early after the
	 * SAVED broadcast.
	 */
	private void savePlaylist( final Playlist playlist, final String filename ) {
		if ( ( playlist != null ) && ( filename != null) && ( ! "".equals( filename ) ) ) {
			setStatus( PlaylistStatus.SAVING );

			// Kept in the field so onStartCommand and onDestroy can reach the object while it
			// works.
			playlistFile = new Playlist.PlaylistFile( playlist );
			if ( playlistFile == null ) {
				return;
			}
	
			try {
				playlistFile.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( Audio269520_PlaylistManager.BROADCAST_PLAYLIST_SAVED );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				broadcastIntent.putExtra( EXTRA_FILENAME, filename );
				sendBroadcast( broadcastIntent );
				return;
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		
		setStatus( PlaylistStatus.ERROR_SAVING );
		sendErrorBroadcast( filename, null );
	}
	
	/**
	 * Returns the playlist only when it loaded and is fresh, and returns null otherwise. In that
	 * case the status is STALE, NOT_FOUND or ERROR_LOADING, or it stays LOADING when the loader
	 * was cancelled without failing.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMilliseconds ) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();
		
		if ( playlistFile != null ) {
			try {
				// Taken before load, so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				if ( ( ! playlistFile.isCancelled() ) && ( ! playlistFile.hasFailed() ) ) {
					// With the one-day default of 86,400,000 ms, a file stamped 30 hours ago gives
					// an age of 108,000,000 and is STALE. A timestamp later than now gives a
					// negative age, which is also STALE unless the limit is zero or less.
					long age = now - playlistFile.timestamp;
					
					// A non-positive maximum age accepts a playlist of any age
					if ( ( maxAgeMilliseconds <= 0 ) || ( age >= 0 && age <= maxAgeMilliseconds ) ) {
						result = playlistFile.readPlaylist(this);
						setStatus( PlaylistStatus.FRESH );
					} else {
						setStatus( PlaylistStatus.STALE );						
					}
				} else if ( playlistFile.hasFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			} catch ( FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return result; 
	}
	
	/**
	 * commit writes synchronously, so readStatus called elsewhere sees the new value as soon as
	 * this returns.
	 */
	private void setStatus( final PlaylistStatus newStatus ) {
		status = newStatus;
		
		SharedPreferences sp = getSharedPreferences( SHARED_PREFS_FILENAME, Context.MODE_PRIVATE );
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if ( edit != null ) {
				edit.putString(SHARED_PREFS_STATUS_KEY, newStatus.name() );
				edit.commit();
			}
		}
	}
	
	
	/**
	 * The filename and playlist id are attached only when they are non-null; receivers tell the
	 * failed operation apart by the status name.
	 */
	private void sendErrorBroadcast( final String filename, final String playlistId ) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( Audio269520_PlaylistManager.BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		
		if ( filename != null ) {
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		}
		
		if ( playlistId != null ) {
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		
		sendBroadcast( broadcastIntent );
	}
	
	
    public Audio269520_PlaylistManager() {
        super("Audio269520_PlaylistManager");
    }
    

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The file object is left alone while a save is in progress, so only a pending or running
		// load is marked cancelled when the service stops.
		if ( status != PlaylistStatus.SAVING ) {
			if ( ( playlistFile != null ) && ( playlistFile.isPending() || playlistFile.isRunning() ) ) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}

		if ( ( playlistExpander != null ) && ( playlistExpander.isPending() || playlistExpander.isRunning() ) ) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE never
	 * overlap within one service instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals( action ) ) {
            	// Set before the filename is checked, so observers see LOADING even when the
            	// request then fails at once.
            	setStatus( PlaylistStatus.LOADING );
            	
            	final String filename = intent.getStringExtra( EXTRA_FILENAME );
            	final long maxAgeMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS  );

            	if ( ( filename != null ) && ( ! "".equals( filename ) ) ) {
            		Playlist newPlaylist = loadPlaylist( filename, maxAgeMilliSecs );

                	// Cancellation is tested first, so a cancel overrides even a playlist that did
                	// load.
                	if ( cancelled
                			|| ( playlistFile != null && playlistFile.isCancelled() )
                			|| ( playlistExpander != null && playlistExpander.isCancelled() ) ) {
                		setStatus( PlaylistStatus.CANCELLED_LOADING );
                		sendErrorBroadcast( filename, null );
                	} else if ( newPlaylist != null ) {
                		broadcastPlaylistLoaded( newPlaylist, filename );
                	} else {
                		// The status tells receivers why nothing was loaded, for example STALE,
                		// NOT_FOUND or ERROR_LOADING.
                		final Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction( Audio269520_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED );
                		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                		broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                		sendBroadcast( broadcastIntent );
                	}
            	} else {
            		setStatus( PlaylistStatus.ERROR_LOADING ); 
            		sendErrorBroadcast( filename, null );
            	}
            } else if ( ACTION_EXPAND.equals(action ) ) {
            	setStatus( PlaylistStatus.EXPANDING );
            	
            	// Copied to a local so a concurrent setCurrentPlaylist cannot change the playlist
            	// partway through the expand.
            	final Playlist playlist = currentPlaylist;
            	Playlist resultPlaylist = null;
            	
            	if ( playlist != null ) {
            		final String playlistID = playlist.id;
            		boolean saveAfterExpanding = false;
            		
	                // A missing extra gives resource id 0, which makes getStringArray throw
	                // Resources.NotFoundException.
	                final int filesResID = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
	                final int titlesResID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
	                final int descriptionsResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
	                final int trackTypesResID = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
	                final String filepath = intent.getStringExtra( EXTRA_FILENAME );
	                
	                // A null filename also passes this test, so a save requested without a
	                // filename ends in ERROR_SAVING after EXPANDED.
	                if ( ! "".equals( filepath ) )
	                	saveAfterExpanding = ( intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );
	
	            	if ( cancelled ) {
	            		setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	            		sendErrorBroadcast( null, playlist.id );
	            		return;
	            	} else if ( playlist != null ) {
	            		Resources res = getResources();
	            		if ( res != null ) {
	            			// Stored in the field so a CANCEL arriving in onStartCommand can stop
	            			// the expander mid-expand.
	            			playlistExpander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
	
	            			if ( playlistExpander != null ) {
		            			String[] files = res.getStringArray( filesResID );
		            			String[] titles = res.getStringArray( titlesResID );
		            			String[] descriptions = res.getStringArray( descriptionsResID );
		            			String[] trackTypes = res.getStringArray( trackTypesResID );
		            			
		            			playlistExpander.description = playlist.description;
		            			playlistExpander.author = playlist.author;
		            			playlistExpander.category = playlist.category;
		            			playlistExpander.version = playlist.version;
		            			resultPlaylist = playlistExpander.expand( files, titles, descriptions, trackTypes ).build();
	            			}
	            		}
	            	} 
	            	
	            	// Checked before the result, so cancelled work is never reported as expanded.
	            	if ( ( playlistExpander != null ) && playlistExpander.isCancelled() ) {
	            		setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	            		sendErrorBroadcast( null, playlistID );
	            	} else if ( resultPlaylist != null ) {
	            		setStatus( PlaylistStatus.EXPANDED );
	            		broadcastPlaylistExpanded( resultPlaylist );

	            		// The save runs after the EXPANDED broadcast, so listeners get EXPANDED
	            		// first and then SAVED or ERROR.
	            		if ( saveAfterExpanding ) {
	            			savePlaylist( resultPlaylist, filepath );
	            		}
	            	} else {
	            		setStatus( PlaylistStatus.ERROR_EXPANDING );
	            		sendErrorBroadcast(null, playlistID );
	            	}
            	} else {
            		setStatus( PlaylistStatus.ERROR_EXPANDING );
            		sendErrorBroadcast(null, null );
            	}
            } else if ( ACTION_SAVE.equals(action ) ) {
            	setStatus( PlaylistStatus.SAVING );

            	final String filename = intent.getStringExtra( EXTRA_FILENAME );
            	savePlaylist( currentPlaylist, filename );
            } else if ( ACTION_CANCEL.equals(action ) ) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

	/**
	 * Called on the main thread for every start, so CANCEL takes effect at once rather than
	 * waiting behind queued work. The intent is still passed to super and queued, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			final String action = intent.getAction();
	        if ( ACTION_CANCEL.equals( action ) ) {
	        	cancelled = true;

	        	if ( playlistFile != null ) {
	        		playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	        	}
	        	
	        	if ( playlistExpander != null ) {
	        		playlistExpander.cancel();
	        	}
	        }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded( final Playlist playlist, final String filename ) {
        if ( playlist != null ) {
	        final Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction( Audio269520_PlaylistManager.BROADCAST_PLAYLIST_LOADED );
	        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
	        // Set before sending, so a receiver calling getCurrentPlaylist gets this playlist; the
	        // broadcast itself carries only the filename.
	        currentPlaylist = playlist;
	        broadcastIntent.putExtra( EXTRA_FILENAME, filename );
	        sendBroadcast( broadcastIntent );
        }
	}
	
	private void broadcastPlaylistExpanded( final Playlist playlist ) {
        if ( playlist != null ) {
	        final Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction( Audio269520_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED );
	        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
	        currentPlaylist = playlist;
	        // Only the id is sent; receivers get the expanded playlist itself from
	        // getCurrentPlaylist.
	        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
	        sendBroadcast( broadcastIntent );
        }
	}

}
