/*
 * Relays one item's metadata fetch to its activity: results go to showTrackInfo; two error kinds
 * store the returned text.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269481$16 implements MetadataFetchTask.ResultListener
{
	final Audio269481 owner;
	final AudioItem item;

	Audio269481$16(Audio269481 activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult track)
	{
		// Callback
		owner.showTrackInfo(item,track);
	}

	@Override
	public final void onError(String html, int status)
	{
		// Keep the text for status -3 and -1
		switch(status)
		{
			// Other statuses fall through and leave lastHtml as it was.
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_BAD_HTML:
				owner.lastHtml = html;
			break;
		}
	}

}
