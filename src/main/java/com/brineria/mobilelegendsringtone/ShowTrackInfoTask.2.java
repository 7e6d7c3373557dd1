package com.brineria.mobilelegendsringtone;

/**
 * Opens the track info dialog with only the title and description, leaving the other fields blank.
 * It is a Runnable so it can be posted to the UI thread.
 */
final class ShowTrackInfoTask implements Runnable {

    Audio476091 outer;
    AudioItem item;

    ShowTrackInfoTask(Audio476091 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio476091.access$5300(outer);
        Audio476091.access$5500(outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio476091.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
