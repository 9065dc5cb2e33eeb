package com.bribera.topringtonenokiajadul;

/**
 * Gets the tags of a track once they are read.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
