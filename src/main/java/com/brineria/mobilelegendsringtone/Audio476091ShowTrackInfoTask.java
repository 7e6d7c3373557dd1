/*
 * Runs on behalf of the activity to show an item's info without a metadata lookup: it closes the
 * progress dialog and clears the pending task and item. It then fills the track info fields from
 * the item alone, with artist, album, year and shoutcast blank, and opens the info dialog scrolled
 * to the top.
 */
package com.brineria.mobilelegendsringtone;

final class Audio476091ShowTrackInfoTask implements Runnable {

    Audio476091 outer;
    AudioItem item;

    Audio476091ShowTrackInfoTask(Audio476091 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio476091.GETTING_TRACK_INFO_DIALOG_ID);
        outer.currentTask = null;
        outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio476091.TRACK_INFO_DIALOG_ID);
    }
}
