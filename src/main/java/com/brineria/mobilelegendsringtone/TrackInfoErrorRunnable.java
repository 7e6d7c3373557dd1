package com.brineria.mobilelegendsringtone;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a toast instead of the track info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio476060 audioActivity;

	TrackInfoErrorRunnable( Audio476060 audioActivity ) {
		this.audioActivity = audioActivity;
	}

	@Override
	public final void run() {
		audioActivity.removeDialog( Audio476060.DIALOG_GETTING_TRACK_INFO );
		Toast.makeText( audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
