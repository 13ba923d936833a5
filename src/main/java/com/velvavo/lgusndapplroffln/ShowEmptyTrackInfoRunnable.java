package com.velvavo.lgusndapplroffln;

/**
 * {@link Runnable} that shows the track info dialog with only the title and description of the item, resetting the
 * rest of the track info.
 * <br/><br/>
 */
final class ShowEmptyTrackInfoRunnable implements Runnable {

   /**********************************************************************************************************************\

      Fields

   \**********************************************************************************************************************/
   
   
   /**
    * Track list activity which instantiated this object.
    */
   final Audio269659 owner ;
   
   /**
    * Item to which the track info is related.
    */
   final com.velvavo.lgusndapplroffln.AudioItem item ;

      
   /**********************************************************************************************************************\

      Constructors

   \**********************************************************************************************************************/
         
   
   /**
    * Default constructor.
    * 
    * @param activity track list activity which instantiated the task.
    * @param item item to which the track info is related.
    */
   ShowEmptyTrackInfoRunnable( 
      
      final Audio269659           activity , 
      final com.velvavo.lgusndapplroffln.AudioItem item
   ) {
      
      // The owner's fields and dialogs are changed in run, so this should be posted to the UI
      // thread.
      this.owner = activity ;
      this.item  = item ;
   } //ShowEmptyTrackInfoRunnable()

   
   /**********************************************************************************************************************\

      Automatically-implemented interface methods

   \**********************************************************************************************************************/

   
   /**
    * Starts running the runnable.
    */
   @Override
   public final void run() {

      // dialog ids are those used by Audio269659
      this.owner.removeDialog( 3 ) ;
      
      // Cleared before the new title and description are set, so nothing stale from an earlier
      // item remains.
      this.owner.clearTrackInfo() ;

      // Prepared before the fields are filled, the reverse of TrackInfoLoadedListener; this order
      // can matter to prepareTrackInfoDialog.
      this.owner.prepareTrackInfoDialog() ;
      
      this.owner.trackInfoTitle       = this.item.title ;
      // Artist, album, year and the remaining field are always blank here; only title and
      // description come from the item.
      this.owner.trackInfoArtist      = "" ;
      this.owner.trackInfoAlbum       = "" ;
      this.owner.trackInfoYear        = "" ;
      this.owner.trackInfoShoutcast   = "" ;
      this.owner.trackInfoDescription = this.item.description ;
            
      this.owner.refreshTrackInfoViews() ;
      
      // The flag is set before showDialog, so the activity already knows the info is showing when
      // the dialog is created.
      this.owner.showingTrackInfo = true ;
      this.owner.showDialog( 2 ) ;      
   }
} //ShowEmptyTrackInfoRunnable
