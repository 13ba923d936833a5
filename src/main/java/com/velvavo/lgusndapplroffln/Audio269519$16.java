/*
 * Passes the result of a metadata fetch for one audio item to the activity's showTrackInfo. On an
 * error, it keeps the returned html in the activity only for the HTTP and bad-HTML codes and
 * ignores every other code.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269519$16 implements MetadataFetchTask.ResultListener
{
	
	Audio269519$16(Audio269519 activity, AudioItem audioItem)
	{
		super();
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(AudioResult result)
	{
		activity.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(String html, int code)
	{
		// only codes -3 and -1 keep the returned html
		switch (code)
		{
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_BAD_HTML:
				activity.lastBadHtml = html;
				break;
			default:
				break;
		}
	}

	final AudioItem audioItem;
	final Audio269519 activity;
}
