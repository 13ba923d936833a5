/*
 * Result listener for a metadata fetch on one item. On success it passes the item and the result
 * to the activity's showTrackInfoFor. On an HTTP or bad-HTML error it stores the HTML on the
 * activity, and ignores any other code.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269654$16
  implements MetadataFetchTask.ResultListener
{
  final Audio269654 activity;
  final AudioItem item;

  Audio269654$16(Audio269654 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    switch (code)
    {
    case MetadataFetchTask.ERROR_HTTP:
    case MetadataFetchTask.ERROR_BAD_HTML:
      this.activity.lastBadHtml = html;
      break;
    default:
      break;
    }
  }

  @Override
  public final void onResult(AudioResult result)
  {
    this.activity.showTrackInfoFor(this.item, result);
  }
}
