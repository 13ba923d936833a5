package com.velvavo.lgusndapplroffln;

/** How remote tracks are played (PodcastPreferences.getPlayerType): streamed, or downloaded first. */
public enum PlayerType {
	STREAM, DOWNLOAD
}
