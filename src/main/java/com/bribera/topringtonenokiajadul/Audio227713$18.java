package com.bribera.topringtonenokiajadul;

final class Audio227713$18 implements Runnable {
    final Audio227713 audio;

    final AudioItem item;

    Audio227713$18(final Audio227713 audio, final AudioItem ai) {
        this.audio = audio;
        this.item = ai;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio227713.access$5100(audio);
        Audio227713.access$5300(audio);

        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoFileName = item.path;
        Audio227713.access$4900(audio);
        audio.trackInfoLoaded = true;

        audio.showDialog(2);
    }
}
