package com.brineria.mobilelegendsringtone;

import android.widget.Toast;

/**
 * Closes the progress dialog (id 3) and shows a toast instead of the track info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio476060 audioActivity;

	TrackInfoErrorRunnable( Audio476060 audioActivity ) {
		this.audioActivity = audioActivity;
	}

	@Override
	public final void run() {
		audioActivity.removeDialog( 3 );
		Toast.makeText( audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
