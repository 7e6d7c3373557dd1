package com.brineria.mobilelegendsringtone;

import android.widget.Toast;

final class TrackInfoErrorTask
		implements Runnable {
	
	final Audio476089 owner;

	
	TrackInfoErrorTask(Audio476089 owner) {
		this.owner = owner;
	}
	

	@Override
	public final void run() {
		// The progress dialog is closed before the toast so it does not stay open after the failure.
		owner.removeDialog(Audio476089.TRACK_INFO_PROGRESS_DIALOG);
		/*
			Tell the user that the track info could not be fetched.
		*/
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
	
}
