package com.brineria.mobilelegendsringtone;

/**
 * Fills the track info fields from a fetched TrackInfo and opens the info dialog in place of the
 * progress dialog.
 */
final class Audio476058TrackInfoCallback implements TrackInfoCallback {

    final Audio476058 audio;
    final AudioItem item;
    Audio476058TrackInfoCallback(final Audio476058 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.audio.removeDialog(Audio476058.DialogId_GetTrackInfo);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank rather than
        // stale.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // The pending item is cleared only after the fields are set.
        this.audio.pendingTrackItem = null;
        this.audio.showDialog(Audio476058.DialogId_ShowTrackInfo);
    }
}
