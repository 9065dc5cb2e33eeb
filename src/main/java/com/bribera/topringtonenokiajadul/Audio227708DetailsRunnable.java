/*
 * Fills the selection for an item without looked-up info. It closes dialog 3, clears
 * trackInfoReady and refreshes the list. It takes title and path from the item, blanking artist,
 * album, genre and comment. It then shows the fields, sets trackInfoReady and opens dialog 2.
 */
package com.bribera.topringtonenokiajadul;

final class Audio227708DetailsRunnable implements Runnable {
	final Audio227708 owner;
	final AudioItem item;
	
	Audio227708DetailsRunnable(Audio227708 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);
		Audio227708.resetTrackState(owner);
	    
		// Unlike Audio227708TrackInfoCallback, this calls refreshTrackList before the selection
		// fields are filled.
		Audio227708.refreshTrackList(owner);
    	
		owner.selectedTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.selectedFileName = item.path;
		Audio227708.updateTrackFields(owner);
	    owner.trackInfoReady = true;
	    
	    owner.showDialog(2);
    }
}
