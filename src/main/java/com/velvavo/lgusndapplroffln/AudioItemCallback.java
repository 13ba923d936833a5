package com.velvavo.lgusndapplroffln;

/**
 * Sends fetched metadata to the owner for display and records the raw text on errors.
 */
final class AudioItemCallback implements MetadataFetchTask.ResultListener
{
  final Audio269542 owner;
  final AudioItem item;

  AudioItemCallback(final Audio269542 owner, final AudioItem item)
  {
    super();

    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(final AudioResult result)
  {
    owner.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(final String result, final int reason)
  {
    // Only codes -1 and -3 keep the text for later inspection; other codes are ignored.
    switch (reason)
    {
      case -1:
      {
        owner.lastBadHtml = result;

        break;
      }

      case -3:
      {
        owner.lastBadHtml = result;

        break;
      }
    }
  }
}
