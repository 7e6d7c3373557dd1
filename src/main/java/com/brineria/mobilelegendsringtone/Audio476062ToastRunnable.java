/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.brineria.mobilelegendsringtone;

import android.widget.Toast;

final class Audio476062ToastRunnable implements Runnable {
	final Audio476062 activity;

	Audio476062ToastRunnable(Audio476062 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
