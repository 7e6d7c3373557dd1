package com.brineria.mobilelegendsringtone;

final class TrackInfoLoadCallback implements TrackInfoCallback {

    Audio476091 outer;
    AudioItem item;

    TrackInfoLoadCallback(Audio476091 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
        this.outer.removeDialog(3);
        Audio476091.access$5300(outer);
        this.outer.trackInfoTitle = this.item.title;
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
        Audio476091.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio476091.access$5500(outer);
        this.outer.showDialog(2);
    }
}
