package com.velvavo.lgusndapplroffln;

/**
 * Routes metadata fetch results to the owning activity for one item.
 */
final class ItemLoadListener implements MetadataFetchTask.ResultListener
{
	final Audio269645	owner;
	final AudioItem		item;

	ItemLoadListener(final Audio269645 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
  public final void onResult(final AudioResult trackMetadata)
  {
		owner.showTrackInfo(item, trackMetadata);
  }

	@Override
  public final void onError(final String html, final int statusFlag)
  {
	  switch(statusFlag)
	  {
			// Status flags -3 and -1 both keep the HTML that was received; all other flags are
			// ignored.
			case -3:
			{
				owner.lastBadHtml = html;
				break;
			}
			case -1:
			{
				owner.lastBadHtml = html;
				break;
			}
			default: break;
	  }
  }
}
