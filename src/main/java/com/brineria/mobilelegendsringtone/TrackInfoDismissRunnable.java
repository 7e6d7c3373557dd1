package com.brineria.mobilelegendsringtone;

import android.widget.Toast;

/**
 * Runs when a track info lookup fails. It closes the progress dialog and shows a long toast.
 */
final class TrackInfoDismissRunnable implements Runnable {

    Audio476091 outer;

    TrackInfoDismissRunnable(Audio476091 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        // The progress dialog is removed before the toast, so it does not stay open after a failure.
        this.outer.removeDialog(Audio476091.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
