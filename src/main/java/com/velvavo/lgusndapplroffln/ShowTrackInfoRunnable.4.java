package com.velvavo.lgusndapplroffln;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audio269547 outer;
  final AudioItem item;
  
  ShowTrackInfoRunnable(Audio269547 audio_act, AudioItem audio_object) {
	  outer = audio_act;
	  item = audio_object;
  }
  
  @Override
  public final void run()
  {
	  outer.removeDialog(3);
	  Audio269547.access$5100(outer);
	  Audio269547.access$5300(outer);
	  outer.infoTitle = item.title;
	  outer.infoArtist = "";
	  outer.infoAlbum = "";
	  outer.infoGenre = "";
	  outer.infoExtra = "";
	  outer.infoDescription = item.description;
	  Audio269547.access$4900(outer);
	  outer.infoReady = true;
	  outer.showDialog(2);
  }
}
