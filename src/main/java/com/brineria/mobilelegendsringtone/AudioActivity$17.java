package com.brineria.mobilelegendsringtone;

final class AudioActivity$17 implements TrackInfoCallback {
    final AudioActivity outer;
    final AudioItem item;

    AudioActivity$17(AudioActivity audioActivity, AudioItem audioItem) {
        outer = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        // Dialog 3 is closed before results are filled in and dialog 2 is shown.
        outer.removeDialog(3);
        // Create and show results
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // A null result still shows the dialog, with empty artist, album and year instead of
            // stale values from an earlier track.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
