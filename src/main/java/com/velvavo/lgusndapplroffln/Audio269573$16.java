/*
 * Receives the outcome of a metadata fetch for one item. A result goes with that item to the
 * activity's showTrackInfo. An error changes the activity only for two error codes, whose message
 * is kept.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269573$16
  implements MetadataFetchTask.ResultListener
{
  //--------------------------------------------------------------
  @Override
  public final void onResult(AudioResult result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  //--------------------------------------------------------------
  @Override
  public final void onError(String errorMessage, int statusCode)
  {
    switch (statusCode)
    {
      case -6:
      case -5:
      case -4:
      case MetadataFetchTask.ERROR_NO_ANSWER:
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
            break;
      case MetadataFetchTask.ERROR_BAD_HTML:
      // Only ERROR_BAD_HTML and ERROR_HTTP store the message; the listed codes and any unlisted
      // code leave the activity unchanged.
      case MetadataFetchTask.ERROR_HTTP: this.activity.lastTrackInfoHtml = errorMessage;
    }
  }

  final Audio269573 activity;
  final AudioItem item;

  //--------------------------------------------------------------
  Audio269573$16(Audio269573 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
}
