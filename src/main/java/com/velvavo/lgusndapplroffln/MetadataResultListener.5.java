package com.velvavo.lgusndapplroffln;

/**
 * Listener for retrieval of the metadata of a track.
 * <br/><br/>
 */
final class MetadataResultListener implements MetadataFetchTask.ResultListener {

   /**********************************************************************************************************************\
    
    Fields
     
   \**********************************************************************************************************************/

   
   /**
    * Activity which instantiated this listener.
    */
   final Audio269659 owner ;

   /**
    * Item whose information is being loaded.
    */
   final com.velvavo.lgusndapplroffln.AudioItem item ;

   
   /**********************************************************************************************************************\
    
    Constructors
     
   \**********************************************************************************************************************/

   
   /**
    * Default constructor.
    * 
    * @param activity activity which instantiated the listener.
    * @param item item whose track info is being fetched.
    */
   MetadataResultListener( 
      
      final Audio269659           activity , 
      final com.velvavo.lgusndapplroffln.AudioItem item 
   ) {
      
      this.owner = activity ;
      this.item      = item ;
   } //MetadataResultListener()

   
   /**********************************************************************************************************************\
    
    Public implemented methods
     
   \**********************************************************************************************************************/

   
   /**
    * Shows the track info retrieved.
    * 
    * @param trackInfo track info retrieved.
    */
   @Override
   public final void onResult( final AudioResult trackInfo ) {
               
      // Called back with the listener's item so the result is shown for the item that made the
      // request, even if the selection has changed.
      this.owner.showTrackInfo( this.item , trackInfo ) ;
   } //onResult()
   
   
   
   /**
    * Stores the source reported with the error when the error code is -3 or -1.
    * 
    * @param badHtml source reported with the error.
    * @param errorCode code of the error.
    */
   @Override
   public final void onError( final String badHtml , int errorCode ) {
   
      // Codes other than -3 and -1 are ignored, and the previously stored source stays as it was.
      switch( errorCode ) {
      
         case MetadataFetchTask.ERROR_HTTP:
         // The last case needs no break; the switch ends after it.
         case MetadataFetchTask.ERROR_BAD_HTML: this.owner.lastBadHtml = badHtml ;
      } //switch
   }
} //MetadataResultListener
