package com.velvavo.lgusndapplroffln;

/**
 * Listener for retrieval of the retrieved track info data.
 * <br/><br/>
 */
final class TrackInfoLoadedListener implements TrackInfoListener {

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
    * @param owner track list activity which instantiated the task.
    * @param item item to which the track info is related.
    */
   TrackInfoLoadedListener( 
      
      final Audio269659           owner , 
      final com.velvavo.lgusndapplroffln.AudioItem item 
   ) {
      
      // Holds a strong reference to the activity for as long as the listener is kept.
      this.owner = owner ;
      this.item  = item ;
   } //TrackInfoLoadedListener()

   
   /**********************************************************************************************************************\
    
      Public implemented methods
    
   \**********************************************************************************************************************/

   
   /**
    * Clears any shown track info, fills it with the retrieved data (empty if there is none) and shows it in a dialog.
    * 
    * @param trackInfo track info retrieved, may be null.
    */
   @Override
   public final void onTrackInfo( final AudioResult trackInfo ) {

      // dialog ids are those used by Audio269659
      this.owner.removeDialog( 3 ) ;
      
      // Cleared first so no field from a previous item stays visible if one is not reset below.
      this.owner.clearTrackInfo() ;
      
      this.owner.trackInfoTitle       = this.item.title ;
      // A null result still shows the dialog, with empty artist, album and year.
      if ( trackInfo != null ) {
         
         this.owner.trackInfoArtist   = trackInfo.artist ;
         this.owner.trackInfoAlbum    = trackInfo.album ;
         this.owner.trackInfoYear     = trackInfo.year ;
      } //if
      else {

         this.owner.trackInfoArtist   = "" ;
         this.owner.trackInfoAlbum    = "" ;
         this.owner.trackInfoYear     = "" ;
      } //else
      // Always empty here; this listener never supplies that field.
      this.owner.trackInfoShoutcast   = "" ;
      this.owner.trackInfoDescription = this.item.description ;
      
      this.owner.refreshTrackInfoViews() ;
      
      this.owner.showingTrackInfo = true ;
      // The dialog is prepared after the fields are set and the views refreshed, so it shows the
      // new values.
      this.owner.prepareTrackInfoDialog() ;
      // Dialog ID 2 is shown after ID 3 has been removed, so the two cannot be on screen together.
      this.owner.showDialog( 2 ) ;
   } //onTrackInfoLoaded()
} //TrackInfoLoadedListener
