/*
 * Closes the progress dialog and opens the track info dialog using only the item's own title and
 * description, with the other fields blank.
 */
package com.brineria.mobilelegendsringtone;

final class TrackInfoFallbackRunnable implements Runnable {

	final Audio476060 audioActivity;
	final AudioItem audioItem;

	TrackInfoFallbackRunnable( Audio476060 audioActivity, AudioItem audioItem ) {
		this.audioActivity = audioActivity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		audioActivity.removeDialog( Audio476060.DIALOG_GETTING_TRACK_INFO );
		// Cleared first, as in showTrackInfo, so cancelling the progress dialog finds no task.
		audioActivity.mTrackInfoTask = null;
		audioActivity.mGettingTrackInfoItem = null;

		// Just display what we know.
		audioActivity.mTrackInfoTitle = audioItem.title;
		// These are set to empty strings, not null, so earlier values are not shown for this item.
		audioActivity.mTrackInfoArtist = "";
		audioActivity.mTrackInfoAlbum = "";
		audioActivity.mTrackInfoYear = "";
		audioActivity.mTrackInfoShoutcast = "";
		audioActivity.mTrackInfoDescription = audioItem.description;
		// The scroll position is reset so the dialog opens at the top.
		audioActivity.mTrackInfoScrollY = 0;
		audioActivity.mShowingTrackInfo = true;

		audioActivity.showDialog( Audio476060.DIALOG_TRACK_INFO );
	}
}
