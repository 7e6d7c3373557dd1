/*
 * Takes the result of a track-info lookup for one AudioItem and writes it into the fields of
 * screen Audio476060, then closes the progress dialog and opens the track info dialog.
 */
package com.brineria.mobilelegendsringtone;

final class Audio476060TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio476060 audioActivity;
	final AudioItem audioItem;

	Audio476060TrackInfoLoadedCallback( Audio476060 audioActivity, AudioItem audioItem ) {
		this.audioActivity = audioActivity;
		this.audioItem = audioItem;
	}

	/**
	 * Replaces the progress dialog with the track info dialog.
	 */
	@Override
	public final void onTrackInfo( TrackInfo ti ) {
		audioActivity.removeDialog( Audio476060.DIALOG_GETTING_TRACK_INFO );
		audioActivity.mTrackInfoTask = null;
		// The title comes from the item rather than the lookup, so it is filled even when the
		// lookup returns null.
		audioActivity.mTrackInfoTitle = this.audioItem.title;

		// A null result still opens the dialog, with empty artist, album and year.
		if ( ti != null ) {
			audioActivity.mTrackInfoArtist = ti.artist;
			audioActivity.mTrackInfoAlbum = ti.album;
			audioActivity.mTrackInfoYear = ti.year;
		}
		else {
			audioActivity.mTrackInfoArtist = "";
			audioActivity.mTrackInfoAlbum = "";
			audioActivity.mTrackInfoYear = "";
		}

		audioActivity.mTrackInfoShoutcast = "";

		audioActivity.mTrackInfoDescription = audioItem.description;
		audioActivity.mTrackInfoScrollY = 0;
		audioActivity.mShowingTrackInfo = true;

		audioActivity.mGettingTrackInfoItem = null;
		audioActivity.showDialog( Audio476060.DIALOG_TRACK_INFO );
	}
}
