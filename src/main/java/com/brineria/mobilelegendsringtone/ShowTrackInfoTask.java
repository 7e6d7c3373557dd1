package com.brineria.mobilelegendsringtone;

final class ShowTrackInfoTask
		implements Runnable {
	
	final Audio476089 owner;
	final AudioItem item;
	
	
	ShowTrackInfoTask(Audio476089 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	

	@Override
	public final void run() {
		// Shows the item's title and URL only, and clears every other field so nothing from the
		// previous track remains.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.cancelLoadingTrackInfo();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackUrl = item.url;
		owner.updateTrackInfo();
		owner.trackInfoLoaded = true;
		owner.showDialog(2);
	}
	
}
