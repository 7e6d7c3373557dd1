package com.brineria.mobilelegendsringtone;

final class AudioActivity$18 implements Runnable {
    final AudioActivity outer;
    final AudioItem item;

    AudioActivity$18(AudioActivity audioActivity, AudioItem audioItem) {
        outer = audioActivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Create and show results
        outer.resetTrackInfo();
        // Here the dialog is prepared before the fields are set, unlike AudioActivity$17;
        // refreshTrackInfoView then shows the new values.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
