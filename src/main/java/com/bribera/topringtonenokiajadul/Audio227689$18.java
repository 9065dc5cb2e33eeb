package com.bribera.topringtonenokiajadul;

final class Audio227689$18
    implements Runnable
{
    final Audio227689 this$0;
    final AudioItem item;

    Audio227689$18(Audio227689 activity, AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback that shows the item with blank title, artist and album. The dialog then has
        // only the name and file name.
        this$0.removeDialog(3);
        this$0.getMetadataRetriever();
        this$0.cacheContextMenuInfo();
        this$0.infoName = item.title;
        this$0.infoTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoExtra = "";
        this$0.infoFileName = item.path;
        this$0.updateUI();
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
