package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

/**
 * {@link Runnable} that removes the track info dialog and informs the user with a {@link Toast} that the track info
 * could not be retrieved.
 * <br/><br/>
 */
final class TrackInfoErrorRunnable implements Runnable {

   /**********************************************************************************************************************\
    
    Fields
     
   \**********************************************************************************************************************/
   
   
   /**
    * Track list activity which instantiated this object.
    */
   final Audio269659 owner ;

      
   /**********************************************************************************************************************\
    
    Constructors
     
   \**********************************************************************************************************************/
         
   
   /**
    * Default constructor.
    * 
    * @param activity track list activity which instantiated the task.
    */
   TrackInfoErrorRunnable( final Audio269659 activity ) { this.owner = activity ; }

   
   /**********************************************************************************************************************\
    
    Automatically-implemented interface methods
     
   \**********************************************************************************************************************/

   
   /**
    * Starts running the runnable.
    */
   @Override
   public final void run() {
      
      // dialog id is the one used by Audio269659
      this.owner.removeDialog( 3 ) ;
      
      // A Toast uses the activity as its context, so this must run on the UI thread while the
      // activity is still alive.
      Toast.makeText( 
         this.owner , 
         R.string.unable_to_get_track_info ,
         Toast.LENGTH_LONG 
      )
      .show() ;
    }
} //TrackInfoErrorRunnable
