package com.velvavo.lgusndapplroffln;

/**
 * Forwards fetch results to Audio269519 and keeps the page body for some failure codes.
 */
final class Audio269519$16 implements MetadataFetchTask.ResultListener
{
	
	Audio269519$16(Audio269519 audio, AudioItem audioItem)
	{
		super();
		audio269519 = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(AudioResult result)
	{
		audio269519.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(String html, int code)
	{
		// only codes -3 and -1 keep the returned html
		switch (code)
		{
			case -3:
			case -1:
				audio269519.lastBadHtml = html;
				break;
			default:
				break;
		}
	}

	final AudioItem audioItem;
	final Audio269519 audio269519;
}
