package com.bribera.topringtonenokiajadul;

final class Audio227708$18 implements Runnable {
	final Audio227708 owner;
	final AudioItem item;
	
	Audio227708$18(Audio227708 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);
		Audio227708.access$5100(owner);
	    
		// Unlike Audio227708$17, this calls access$5300 before the selection fields are filled.
		Audio227708.access$5300(owner);
    	
		owner.selectedTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.selectedFileName = item.path;
		Audio227708.access$4900(owner);
	    owner.trackInfoReady = true;
	    
	    owner.showDialog(2);
    }
}
