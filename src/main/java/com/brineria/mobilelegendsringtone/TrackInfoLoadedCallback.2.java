package com.brineria.mobilelegendsringtone;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio476060 audioActivity;
	final AudioItem audioItem;

	TrackInfoLoadedCallback( Audio476060 audioActivity, AudioItem audioItem ) {
		this.audioActivity = audioActivity;
		this.audioItem = audioItem;
	}

	/**
	 * Replaces the progress dialog (id 3) with the info dialog (id 2). The fallback is cancelled
	 * first so it cannot show a second dialog.
	 */
	@Override
	public final void onTrackInfo( TrackInfo ti ) {
		audioActivity.removeDialog( 3 );
		audioActivity.cancelTrackInfoFallback();
		audioActivity.trackInfoTitle = this.audioItem.title;

		// A null result still shows the dialog, with only the title and description filled in.
		if ( ti != null ) {
			audioActivity.trackInfoArtist = ti.artist;
			audioActivity.trackInfoAlbum = ti.album;
			audioActivity.trackInfoYear = ti.year;
		}
		else {
			audioActivity.trackInfoArtist = "";
			audioActivity.trackInfoAlbum = "";
			audioActivity.trackInfoYear = "";
		}

		// Cleared so no Shoutcast text from an earlier track stays in the dialog.
		audioActivity.trackInfoShoutcast = "";

		audioActivity.trackInfoDescription = audioItem.description;
		audioActivity.setTrackInfoText();
		audioActivity.showingTrackInfo = true;

		audioActivity.prepareTrackInfoDialog();
		audioActivity.showDialog( 2 );
	}
}
