package com.velvavo.lgusndapplroffln;

/**
 * Metadata callback bound to one AudioItem; results are forwarded to the owning activity.
 */
final class Audio269663$16
	implements MetadataFetchTask.ResultListener
{
	final Audio269663 outer;
	final AudioItem item;

	Audio269663$16(Audio269663 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(AudioResult audioResult)
	{
		outer.showTrackInfo(item, audioResult);
	}

	@Override
	public final void onError(String html, int code)
	{
		switch (code)
		{
			// Codes -3 and -1 keep the page HTML on the activity; other codes are ignored.
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_BAD_HTML:
				outer.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
