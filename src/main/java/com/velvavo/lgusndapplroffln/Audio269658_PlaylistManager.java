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
 * {@link IntentService} in charge of loading, expanding and saving the {@link Playlist}.
 */
public class Audio269658_PlaylistManager extends IntentService {

   /**********************************************************************************************************************\
    
      Constants
    
   \**********************************************************************************************************************/

   
   // Actions
   
   /**
    * intent action for {@link Audio269658_PlaylistManager} to load the playlist from a file.
    */
   private static final String ACTION_LOAD =
      "com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.action.LOAD" ;
   
   /**
    * intent action for {@link Audio269658_PlaylistManager} to expand the playlist with new items.
    */
   private static final String ACTION_EXPAND =
      "com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.action.EXPAND" ;
   
   /**
    * intent action for {@link Audio269658_PlaylistManager} to save the playlist to a file.
    */
   private static final String ACTION_SAVE =
      "com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.action.SAVE" ;
   
   /**
    * intent action to cancel any on-going loading or expansion process. 
    */
   private static final String ACTION_CANCEL =
      "com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.action.CANCEL" ;
   
   
   /**
    * Extra keys use a shorter prefix than the action strings; senders and receivers must use these
    * constants rather than retyping the strings.
    */
   public static final String EXTRA_FILES_RES_ID 
      = 
      "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILES_RES_ID" ;
   public static final String EXTRA_TITLES_RES_ID 
      = 
      "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TITLES_RES_ID" ;
   public static final String EXTRA_DESCRIPTIONS_RES_ID 
      = 
      "com.velvavo.lgusndapplroffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
   public static final String EXTRA_TRACK_TYPES_RES_ID 
      = 
      "com.velvavo.lgusndapplroffln.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
   public static final String EXTRA_FILENAME 
      = 
      "com.velvavo.lgusndapplroffln.PlaylistManager.extra.FILENAME" ;
   public static final String EXTRA_PLAYLIST_ID 
      = 
      "com.velvavo.lgusndapplroffln.PlaylistManager.extra.PLAYLIST_ID" ;
   /**
    * Carries the manager status name on error and not-loaded broadcasts, so receivers can tell the
    * failure kind apart.
    */
   public static final String EXTRA_STATUS 
      = 
      "com.velvavo.lgusndapplroffln.PlaylistManager.extra.STATUS" ;
   /**
    * Read as a long; a value of zero or less disables the staleness check entirely.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS 
      = 
      "com.velvavo.lgusndapplroffln.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
   public static final String EXTRA_SAVE_AFTER_EXPANDING 
      = 
      "com.velvavo.lgusndapplroffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ;

   /**
    * Broadcast actions are sent with CATEGORY_DEFAULT, so a receiver filter must accept that
    * category.
    */
   public static final String ACTION_PLAYLIST_LOADED
      = 
      "com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.broadcast.PLAYLIST_LOADED" ;
   public static final String ACTION_PLAYLIST_NOT_LOADED
      = 
      "com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ;
   public static final String ACTION_PLAYLIST_EXPANDED
      = 
      "com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.broadcast.PLAYLIST_EXPANDED" ;
   public static final String ACTION_PLAYLIST_SAVED
      = 
      "com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.broadcast.PLAYLIST_SAVED" ;
   public static final String ACTION_ERROR
      = 
      "com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager.broadcast.ERROR" ;
   
   
   /**
    * Status is persisted here so static callers can read it through any ContextWrapper without a
    * service instance.
    */
   private static final String MANAGER_PREFS_NAME =
      
      "com.velvavo.lgusndapplroffln.Audio269658.PlaylistManager" ;
   
   private static final String PREF_STATUS = "STATUS" ;
   
   /**
    * 24 * 60 * 60 * 1000 = 86,400,000 ms; every factor is an int, but the product still fits well
    * below the int limit.
    */
   private static final long A_DAY_MILLISECS = 24 * 60 * 60 * 1000 ;
   
   
   /**********************************************************************************************************************\
    
      Fields
    
   \**********************************************************************************************************************/

   
   /**
    * playlist loaded from file or expanded.
    */
   private static Playlist currentPlaylist ;
   
   /**
    * used for loading and saving playlists.
    */
   private volatile Playlist.PlaylistFile storage ;
   
   /**
    * used for expanding playlists.
    */
   private volatile Playlist.PlaylistExpander expander ;
   
   /**
    * determines whether an attempt to cancel loading/expanding has been issued.
    */
   private volatile boolean cancelled ;
   
   /**
    * In-memory copy of the last status; broadcasts report this value, while static readers use the
    * persisted copy.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
   
   
   /**********************************************************************************************************************\
    
      Constructor
    
   \**********************************************************************************************************************/
   
   
   /**
    * Default constructor.
    */
   public Audio269658_PlaylistManager() {
   
      // The name given to IntentService labels its worker thread; intents are handled one at a
      // time on that thread.
      super( "Audio269658_PlaylistManager" ) ;
   } 


   /**********************************************************************************************************************\
    
      Getters and setters
    
   \**********************************************************************************************************************/
   
   
   /**
    * Returns the {@link Playlist} managed by the service once it is loaded from a file or it is expanded.
    * 
    * @return the {@link Playlist} managed by the service, or null if it is not loaded or expanded yet.
    */
   static Playlist getCurrentPlaylist() { return currentPlaylist ; }
   
   
   /**
    * Returns the current status of the playlist manager.
    * 
    * @param context {@link ContextWrapper} to be used for obtaining the {@link SharedPreferences} of the service.
    * 
    * @return the current status of the playlist manager. Defaults to {@link PlaylistStatus#UNKNOWN UNKNOWN}.
    */
   static PlaylistStatus getStatus( final ContextWrapper context ) {
   
      // Stays UNKNOWN when no status has ever been written.
      PlaylistStatus result = PlaylistStatus.UNKNOWN ;
      
      final SharedPreferences preferences = 
         context.getSharedPreferences( MANAGER_PREFS_NAME , Context.MODE_PRIVATE ) ;
         
      if ( preferences != null && preferences.contains( PREF_STATUS ) ) {

         // valueOf throws if the stored string is not a current enum constant name, so renaming a
         // constant breaks reading old stored values.
         result = PlaylistStatus.valueOf( preferences.getString( PREF_STATUS , PlaylistStatus.UNKNOWN.name() ) ) ;
      } //if(...)
      
      return result ;
   } //getStatus


   /**
    * Static and shared with every caller, not tied to a service instance; it is set only after a
    * successful load or expansion.
    */
   static void setCurrentPlaylist( final Playlist list ) { currentPlaylist = list ; }
   
   
   /**********************************************************************************************************************\
    
      Support methods
    
   \**********************************************************************************************************************/

   
   /**
    * Loads a playlist from file and returns it.
    * 
    * @param filename filename of the playlist file without path.
    * @param maxAgeMillisecs maximum age of the playlist in milliseconds. If the age is greater than the specified value
    * and, consequently regarded as <em>stale</em>, changes the {@link #status} of the manager to 
    * {@link PlaylistStatus#STALE STALE}.
    * 
    * @return the loaded playlist or null if loading was cancelled or failed, no file was found or it is
    * <em>stale</em>.
    */
   private Playlist loadPlaylist( 
      
      final String filename , 
      final long   maxAgeMillisecs 
   ) {
   
      // Null is returned for cancel, failure, missing file and stale cases alike; callers tell
      // them apart through status and the cancel flags.
      Playlist result = null ;
      
      this.storage = new Playlist.PlaylistFile() ;
      if ( this.storage != null ) {

         try {

            // Taken before loading so that a long load does not inflate the computed age.
            final long currentTimeMillisecs = System.currentTimeMillis() ;
      
            this.storage.load( this , filename ) ;
            if ( ! this.storage.isCancelled() && ! this.storage.hasFailed() ) {
   
               // Example: saved at 1,000 and now 90,001,000 gives an age of 90,000,000, over the
               // one-day default, so the playlist is stale.
               final long playlistAge = currentTimeMillisecs - this.storage.timestamp ;
               // A negative age, meaning a timestamp in the future, also counts as stale, but only
               // when a positive maximum age is given.
               if ( 
                  maxAgeMillisecs > 0
                  &&
                  ( 
                     playlistAge < 0 || playlistAge > maxAgeMillisecs 
                  ) 
               ) {
                  this.setStatus( PlaylistStatus.STALE ) ;
               } //if(...)
               else {
                
                  result = this.storage.readPlaylist( this ) ;
                  this.setStatus( PlaylistStatus.FRESH ) ;
               } //else [ playlist not stale ]
            } //if(...)
            else if ( this.storage.hasFailed() ) this.setStatus( PlaylistStatus.ERROR_LOADING ) ;
   
         } //try
         catch( final FileNotFoundException exception ) {
            
            // Checked before IOException because it is a subclass; if the order were swapped, a
            // missing file would be reported as a load error.
            this.setStatus( PlaylistStatus.NOT_FOUND ) ;
         } //catch [FileNotFoundException]
         catch( final IOException exception ) {
            
            exception.printStackTrace() ;
            
            this.setStatus( PlaylistStatus.ERROR_LOADING ) ;
         } //catch [IOException]
      } //if
      
      return result ;
   } //loadPlaylist
   
   
   /**
    * Sets the current status of the playlist manager.
    * 
    * @param newStatus the new status to set.
    */
   private void setStatus( final PlaylistStatus newStatus ) {
      
      // Set in memory before persisting, so broadcastError sees the new value even if the write
      // fails.
      this.status = newStatus ;
      
      final SharedPreferences preferences = 
         this.getSharedPreferences( MANAGER_PREFS_NAME , Context.MODE_PRIVATE ) ;
         
      if ( preferences != null ) {
         
         final SharedPreferences.Editor editor = preferences.edit() ;
         if ( editor != null ) {

            editor.putString( PREF_STATUS , newStatus.name() ) ;
            // commit writes synchronously, so the status is stored before the next broadcast is
            // sent.
            editor.commit() ;
         } //if(...)
      } //if(...)
   } //setStatus()

   
   /*
    * Saves the specified playlist for later loading from a file. 
    * 
    * @param list playlist to save.
    * @param filename filename of the file in which to save the playlist.
    */
   private void savePlaylist( 
      
      final Playlist list ,
      final String   filename
   ) {

      
      // Null list, null name and empty name all fall through to the error path below.
      if ( list != null && filename != null && ! "".equals( filename ) ) {
      
         // SAVING makes onDestroy leave the storage running instead of cancelling it.
         this.setStatus( PlaylistStatus.SAVING ) ;
         this.storage = new Playlist.PlaylistFile( list ) ;
         if ( this.storage == null ) return ;
         
         try {
            
            this.storage.save( this , filename ) ;
            this.setStatus( PlaylistStatus.SAVED ) ;

            final Intent broadcast = new Intent() ;
            broadcast.setAction( ACTION_PLAYLIST_SAVED ) ;
            broadcast.addCategory( Intent.CATEGORY_DEFAULT ) ;
            broadcast.putExtra( 
               EXTRA_FILENAME , 
               filename
            ) ;
            
            this.sendBroadcast( broadcast ) ;
            // Returns early so the shared error tail below runs only on invalid input or an
            // IOException.
            return ;

         } //try
         catch ( final IOException exception ) {
            
            exception.printStackTrace() ;
         } //catch(IOException)
      } //if(...)
      
      this.setStatus( PlaylistStatus.ERROR_SAVING ) ;
      this.broadcastError( filename  , null ) ;
   }//savePlaylist()
   
   
   /**
    * Broadcasts an {@link #ACTION_ERROR} with the current status of the manager and, optionally, a filename or a
    * playlist ID included as extras.
    * 
    * @param filename optional. May be null or the empty string "".
    * @param playlistID optional. May be null or the empty string "".
    */
   private void broadcastError( 
      
      final String filename , 
      final String playlistID
   ) {
      
      final Intent broadcast = new Intent() ;
      broadcast.setAction( ACTION_ERROR ) ;
      broadcast.addCategory( Intent.CATEGORY_DEFAULT ) ;
      // Reports the in-memory status, so callers must set the status before calling this method.
      broadcast.putExtra( 
         EXTRA_STATUS , 
         this.status.name()
      ) ;
      if ( filename != null ) {
         
         broadcast.putExtra( 
            EXTRA_FILENAME , 
            filename
         ) ;
      } //if(...)
      if ( playlistID != null ) {
         
         broadcast.putExtra( 
            EXTRA_PLAYLIST_ID , 
            playlistID
         ) ;
      } //if(...)

      this.sendBroadcast( broadcast ) ;
   } //broadcastError()
   
   
   /**********************************************************************************************************************\
    
      Auxiliary static methods.
    
   \**********************************************************************************************************************/

   
   /**
    * Returns whether a playlist is being expanded (see {@link PlaylistStatus#EXPANDING}).
    * 
    * @param context {@link ContextWrapper} to be used for obtaining the {@link SharedPreferences} of the service.
    * 
    * @see #getStatus(ContextWrapper) 
    */
   static boolean isExpanding( final ContextWrapper context ) {
   
      return getStatus( context ) == PlaylistStatus.EXPANDING ;
   }
   
   
   /**
    * Returns whether a playlist is being loaded or expanded (see {@link PlaylistStatus#LOADING} and
    * {@link PlaylistStatus#EXPANDING}).
    * 
    * @param context {@link ContextWrapper} to be used for obtaining the {@link SharedPreferences} of the service.
    * 
    * @see #getStatus(ContextWrapper) 
    */
   static boolean isLoading( final ContextWrapper context ) {
   
      final PlaylistStatus status = getStatus( context ) ;
      // EXPANDING counts as loading here and also as saving in isSaving, so both checks are true
      // during an expansion.
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
   }
   
   
   /**
    * Returns whether a playlist is being saved or expanded (see {@link PlaylistStatus#SAVING} and
    * {@link PlaylistStatus#EXPANDING}).
    * 
    * @param context {@link ContextWrapper} to be used for obtaining the {@link SharedPreferences} of the service.
    * 
    * @see #getStatus(ContextWrapper)
    */
   static boolean isSaving( final ContextWrapper context ) {
   
      final PlaylistStatus status = getStatus( context ) ;
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
   }
   
   
   
   /**********************************************************************************************************************\
    
    Overridden methods
  
 \**********************************************************************************************************************/

   
   // Service life-cycle
   
   /**
    * Called by the system when the service is first created. Do not call this method directly.
    */
   @Override
   public void onCreate() {
      
      super.onCreate();
   } //onCreate()
   
   
   /**
    * If there is any loading or expanding of the playlist going on, cancels it. If there is saving, lets it finish.
    */
   @Override
   public void onDestroy() {
      
      // A save in progress is left to finish; only a running or pending load is cancelled.
      final boolean cancellingStorage =
         this.status != PlaylistStatus.SAVING 
         &&
         this.storage != null 
         &&
         ( this.storage.isRunning() || this.storage.isPending() ) ;
         
      if ( cancellingStorage ) this.storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED ;
      if ( 
         this.expander != null && ( this.expander.isRunning() || this.expander.isPending() ) 
      ) {
   
         this.expander.cancel() ;
      } //if(...)

      super.onDestroy();
   } //onDestroy()


   /**
    * Handles the intent requesting loading of the playlist, expanding it, saving it or canceling the current loading or
    * expanding action. Do not call this method directly.
    * 
    * @param intent {@link Intent} triggering the service action. The target action can be one of
    * <ul>
    * <li>{@link #ACTION_LOAD}: loads the playlist from a file whose filename, without path, is provided in the
    *     extra parameter {@link #EXTRA_FILENAME} and must no be older than the value in the extra
    *     parameter {@link #EXTRA_MAX_AGE_MILLISECS} (defaults to 24 hours).</li>
    * <li>{@link #ACTION_EXPAND}: expands the {@link Playlist} managed by the service with the resources whose IDs are
    *     provided in the extra parameters {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, 
    *     {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID} (all default to 0).
    *     <ul>
    *     <li>The extra parameter {@link #EXTRA_SAVE_AFTER_EXPANDING} is optional. If present and set to 
    *         <em>true</em>, the expanded playlist will be saved to file whose filename is provided in 
    *         the extra parameter {@link #EXTRA_FILENAME}.</li>
    *      </ul></li>
    * <li>{@link #ACTION_SAVE}: saves the playlist to a file whose filename is provided
    *     in the extra parameter {@link #EXTRA_FILENAME}.</li>
    * <li>{@link #ACTION_CANCEL}: nothing is done here; cancelling is handled in 
    *     {@link #onStartCommand(Intent, int, int) onStartCommand()}.</li>
    * </ul>
    * 
    * @see #onDestroy()
    * @see #loadPlaylist(String , long)
    * @see Playlist.PlaylistExpander
    * @see #savePlaylist(Playlist, String)
    */
   @Override
   protected void onHandleIntent( Intent intent ) {
      
      // A null intent is possible, for example when the system redelivers a start to the service;
      // it is ignored.
      if ( intent != null ) {

         final String action = intent.getAction() ;
         
         if ( ACTION_LOAD.equals( action ) ) {
   
            // Persisted first so that isLoading reports true while the file is being read.
            this.setStatus( PlaylistStatus.LOADING ) ;
            
            final String  filename     = intent.getStringExtra( EXTRA_FILENAME ) ;
            // The default is one day when the sender gives no maximum age.
            final long maxAgeMilliSecs = 
               intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS , A_DAY_MILLISECS ) ;
            
            if ( filename != null && ! "".equals( filename ) ) {
               
               final Playlist list = this.loadPlaylist( filename , maxAgeMilliSecs ) ;
               
               // Cancellation is checked before the result, so a cancel reports CANCELLED_LOADING
               // even if a list came back.
               if ( 
                  this.cancelled 
                  || 
                  ( this.storage != null && this.storage.isCancelled() ) 
                  || 
                  ( this.expander != null && this.expander.isCancelled() ) 
               ) {
                  
                  this.setStatus( PlaylistStatus.CANCELLED_LOADING ) ;
                  this.broadcastError( filename  , null ) ;
               } //if(...)
               else if( list != null ) {   
   
                  if ( list != null ) {
                     
                     final Intent broadcast = new Intent() ;
                     broadcast.setAction( ACTION_PLAYLIST_LOADED ) ;
                     broadcast.addCategory( Intent.CATEGORY_DEFAULT ) ;
                     // Stored before the broadcast is sent so receivers can read it through
                     // getCurrentPlaylist.
                     Audio269658_PlaylistManager.setCurrentPlaylist( list ) ;
                     broadcast.putExtra( 
                        EXTRA_FILENAME , 
                        filename
                     ) ;
                     
                     this.sendBroadcast( broadcast ) ;
                  } //if(...)
               } //else if ( list != null )
               else {

                  // Reached on stale, not-found and I/O errors; the status extra says which one
                  // happened.
                  final Intent broadcast = new Intent() ;
                  broadcast.setAction( ACTION_PLAYLIST_NOT_LOADED ) ;
                  broadcast.addCategory( Intent.CATEGORY_DEFAULT ) ;
                  broadcast.putExtra( 
                     EXTRA_STATUS , 
                     this.status.name()
                  ) ;
                  broadcast.putExtra( 
                     EXTRA_FILENAME , 
                     filename
                  ) ;
                  
                  this.sendBroadcast( broadcast ) ;
               } //else [ list == null ]
            } //if
            else {
               
               // A missing or empty filename is treated as a load error, not as NOT_FOUND.
               this.setStatus( PlaylistStatus.ERROR_LOADING ) ;
               this.broadcastError( filename  , null ) ;
            } //else
         } //if [action == ACTION_LOAD]
         else if ( ACTION_EXPAND.equals( action ) ) {
      
            this.setStatus( PlaylistStatus.EXPANDING ) ;
            
            // Expansion starts from the playlist already held, so a load or an earlier expansion
            // must have come first.
            final Playlist  list = currentPlaylist ;
            if ( list != null ) {

               // The ID is captured before expanding so error broadcasts can still name the
               // original playlist.
               final String playlistID = list.id ;
               
               Playlist expanded = null ;
      
               final int      filesResId          = 
                  intent.getIntExtra( EXTRA_FILES_RES_ID , 0 ) ;
               final int      titlesResId         = 
                  intent.getIntExtra( EXTRA_TITLES_RES_ID , 0 ) ;
               final int      descriptionsResId   = 
                  intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID , 0 ) ;
               final int      trackTypesResId     = 
                  intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID , 0 ) ;
               final String filename  = intent.getStringExtra( EXTRA_FILENAME ) ;
               
               // A null filename passes this check; savePlaylist then rejects it and reports
               // ERROR_SAVING.
               final boolean savePlaylist = 
                  ! "".equals( filename )
                  &&
                  intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING , false ) ;
                  
               // Only a cancel that arrived before expansion started is seen here; a later cancel
               // is caught through the expander below.
               if ( this.cancelled ) {
                  
                  this.setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
                  this.broadcastError( null  , list.id ) ;
                  return ;
               } //if(...)
               else if ( list != null ) {
                  
                  final Resources resources = this.getResources() ;

                  if ( resources != null ) {

                     this.expander = 
                        new Playlist.PlaylistExpander( list.id , list.title ) ;
                        
                     if ( this.expander != null ) {
                        
                        // getStringArray with the default ID 0 throws Resources.NotFoundException,
                        // which is not caught here, so all four IDs must be supplied.
                        final String[] files = resources.getStringArray( filesResId ) ;
                        final String[] titles = resources.getStringArray( titlesResId ) ;
                        final String[] descriptions = resources.getStringArray( descriptionsResId ) ; 
                        final String[] tracktypes = resources.getStringArray( trackTypesResId ) ; 
                        
                        // A local reference keeps using this expander even if the field is
                        // replaced while the expansion runs.
                        final Playlist.PlaylistExpander currentExpander = this.expander ;
                        currentExpander.author = list.author ;
                        currentExpander.comment = list.comment ;
                        currentExpander.description = list.description ;
                        currentExpander.category = list.category ;
                        
                        expanded =
                           currentExpander.expand( 
                              files  , 
                              titles ,
                              descriptions ,
                              tracktypes
                           )
                           .build() ;
                     } //if(...)
                  } //if(...)
               } //else [ list != null ]
               // Checked before the result, so a cancelled expansion is never published even if it
               // returned a list.
               if ( this.expander != null && this.expander.isCancelled() ) {
                  
                  this.setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
                  this.broadcastError( null  , playlistID ) ;
               } //if(...)
               else if ( expanded != null ) {
                  
                  this.setStatus( PlaylistStatus.EXPANDED ) ;
                       
                  if ( expanded != null ) {
                   
                     final Intent broadcast = new Intent() ;
                     broadcast.setAction( ACTION_PLAYLIST_EXPANDED ) ;
                     broadcast.addCategory( Intent.CATEGORY_DEFAULT ) ;
                     // The expanded playlist replaces the shared one before the expanded broadcast
                     // goes out.
                     Audio269658_PlaylistManager.setCurrentPlaylist( expanded ) ;
                     broadcast.putExtra( 
                        EXTRA_PLAYLIST_ID , 
                        expanded.id
                     ) ;
                  
                     this.sendBroadcast( broadcast ) ;
                  } //if(...)

                  // Saving happens after the expanded broadcast, so receivers may see EXPANDED
                  // before SAVED or an error.
                  if ( savePlaylist ) this.savePlaylist( expanded , filename ) ;
               } //if(...)
               else {
                  
                  this.setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
                  this.broadcastError( null  , playlistID ) ;
               } //else
            } //if [ list != null ]
            else {

               this.setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
               this.broadcastError( null  , null ) ;
            } //else [ list == null ]
         } //else if [action == ACTION_EXPAND]
         else if ( ACTION_SAVE.equals( action ) ) {
         
            // Marked before the null and filename checks inside savePlaylist, which may replace it
            // with ERROR_SAVING.
            this.setStatus( PlaylistStatus.SAVING ) ;
            
            final Playlist   list = currentPlaylist ;
            final String filename  = intent.getStringExtra( EXTRA_FILENAME ) ;

            this.savePlaylist( list , filename ) ;
         } //else if [action == ACTION_SAVE]
         else if ( ACTION_CANCEL.equals( action ) ) {
            
            // nothing to do here; cancelling is handled in onStartCommand()
         } //else if [action == ACTION_CANCEL]
      } //if(...)
   } //onHandleIntent()
   
   
   /**
    * This is called for each call to {@link Context#startService(Intent)}. If the action of the intent is
    * {@link #ACTION_CANCEL}, cancels any loading or expanding process. Do not call this method
    * directly. 
    */
   @Override
   public int onStartCommand( 
      
      Intent intent , 
      int    flags , 
      int    startID 
   ) {
      
      // This runs on the main thread, unlike onHandleIntent, so a cancel reaches a load or
      // expansion already running on the worker thread.
      if (
         intent != null
         &&
         ACTION_CANCEL.equals( intent.getAction() ) 
      ) {
         
         // The flag is never reset, so this service instance rejects later expansions until it is
         // destroyed.
         this.cancelled = true ;
         
         if ( this.storage != null ) this.storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED ;
         if ( this.expander != null ) this.expander.cancel() ;
      } //if
      
      // The cancel intent is still queued, and it does nothing in onHandleIntent.
      return super.onStartCommand( intent , flags, startID);
   } //onStartCommand()
}
