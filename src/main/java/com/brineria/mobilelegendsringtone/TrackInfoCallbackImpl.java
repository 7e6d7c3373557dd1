/*
 * Takes a track info lookup result for one audio item and shows it in the owning activity. The
 * title and description come from the item, and the artist, album and year come from the result.
 * It then clears the current task and pending item and opens the track info dialog scrolled to the
 * top.
 */
package com.brineria.mobilelegendsringtone;

final class TrackInfoCallbackImpl implements TrackInfoCallback {

    Audio476091 outer;
    AudioItem item;

    TrackInfoCallbackImpl(Audio476091 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the track info dialog is shown, so the two are never
        // on screen together.
        this.outer.removeDialog(Audio476091.GETTING_TRACK_INFO_DIALOG_ID);
        outer.currentTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        this.outer.showDialog(Audio476091.TRACK_INFO_DIALOG_ID);
    }
}
