package com.velvavo.lgusndapplroffln;

final class TrackMetadataListener implements TrackMetadataTask.ResultListener
{
	final AudioItem item;
	final Audio269547 outer;

	TrackMetadataListener(Audio269547 audio_act, AudioItem audio_object)
	{
		outer = audio_act;
		item = audio_object;
	}

	@Override
	public final void onResult(AudioResult trackMetadata) {
		// Passes the result back to the activity on behalf of the item this listener was made for.
		Audio269547.access$3100(outer, item, trackMetadata);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// Only codes -1 and -3 record the message as the activity's track info error; other codes
		// are ignored.
		switch (code)
		{
		default:
			return;
		case -1:
		case -3:
			outer.trackInfoError = message;
			return;
		}
		
	}
}
