/*
 * Shows the track info dialog for an item without fetched details: it closes the progress dialog,
 * clears the pending task and item, fills the title and description, and blanks artist, album,
 * year and shoutcast text.
 */
package com.brineria.mobilelegendsringtone;

final class Audio476058TrackInfoRunnable implements Runnable {

    final Audio476058 audio;
    final AudioItem item;
    Audio476058TrackInfoRunnable(final Audio476058 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio476058.DialogId_GetTrackInfo);
        this.audio.trackInfoTask = null;
        // The pending item is cleared before the fields are assigned.
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll position is reset so the dialog opens at the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio476058.DialogId_ShowTrackInfo);
    }
}
