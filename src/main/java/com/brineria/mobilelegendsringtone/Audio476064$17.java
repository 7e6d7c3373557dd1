package com.brineria.mobilelegendsringtone;

/**
 * Fills the owner's track info fields for one item and then shows dialog 2.
 */
final class Audio476064$17 implements TrackInfoCallback {
    final Audio476064 owner;
    final AudioItem item;

    Audio476064$17(Audio476064 audio476064, AudioItem audioItem) {
        owner = audio476064;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed first so the progress dialog never overlaps the info dialog.
        owner.removeDialog(3);
        owner.stopBlink();

        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog with the item's title and description and blank
        // artist, album and year.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshAdapter();
        owner.showingTrackInfo = true;
        owner.updateRefreshMenu();
        owner.showDialog(2);
    }
}
