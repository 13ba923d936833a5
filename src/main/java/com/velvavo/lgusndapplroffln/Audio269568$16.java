/*
 * Callback for a metadata fetch on one audio item. A result is passed, together with that item, to
 * outer's showTrackInfoDialog. For an HTTP or bad-HTML error the message is kept in
 * outer.lastBadHtml, and other error types are ignored.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269568$16
  implements MetadataFetchTask.ResultListener
{
  final Audio269568 outer;
  final AudioItem item;

  Audio269568$16(Audio269568 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  @Override
  public final void onResult(AudioResult result) {
    outer.showTrackInfoDialog(item, result);
  }
  @Override
  public final void onError(String message, int errorType) {      
    switch (errorType) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_HTML:
			outer.lastBadHtml = message;
		default:
			break;
		}
  }
}
