/*
 * Listens for metadata fetched for one item: a result is handed to the activity's showTrackInfo,
 * while for the bad-HTML and HTTP error codes the returned html is stored on the activity and
 * other codes are ignored.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269658$16 implements MetadataFetchTask.ResultListener
{
	final AudioItem item;
	final Audio269658 activity;

	Audio269658$16(Audio269658 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result)
	{
		activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int code)
	{
		switch (code)
		{
		default:
			break;
		case MetadataFetchTask.ERROR_BAD_HTML:
		case MetadataFetchTask.ERROR_HTTP:
			activity.lastBadHtml = html;
			break;
		}
	}
}
