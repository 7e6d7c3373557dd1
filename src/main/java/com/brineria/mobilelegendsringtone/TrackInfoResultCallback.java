package com.brineria.mobilelegendsringtone;

final class TrackInfoResultCallback implements TrackInfoCallback {
    final Audio476081 owner;
    final AudioItem item;

    TrackInfoResultCallback(Audio476081 owner, AudioItem item) {
       this.owner = owner;
       this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
       // Dialog 3 waits for track info, dialog 2 shows it
       owner.removeDialog(3);
       owner.metadataTask = null;

       // Refresh track information
       owner.infoTitle = item.title;
       // A null info still shows the dialog, with blank artist, album and year.
       if (info!=null) {
          owner.infoArtist = info.artist;
          owner.infoAlbum = info.album;
          owner.infoYear = info.year;
       } else {
          owner.infoArtist = "";
          owner.infoAlbum = "";
          owner.infoYear = "";
       }
       owner.infoStatus = "";
       owner.infoDescription = item.description;
       owner.trackInfoScrollY = 0;
       // Set before showDialog so the dialog is prepared in track-info mode.
       owner.showingTrackInfo = true;
       owner.pendingItem = null;
       owner.showDialog(2);
    }
}
