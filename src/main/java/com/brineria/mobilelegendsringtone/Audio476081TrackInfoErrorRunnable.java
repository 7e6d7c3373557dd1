/*
 * Closes the owner's waiting dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package com.brineria.mobilelegendsringtone;

import android.widget.Toast;

final class Audio476081TrackInfoErrorRunnable implements Runnable {
    final Audio476081 owner;

    Audio476081TrackInfoErrorRunnable(Audio476081 owner) {
       this.owner = owner;
    }

    @Override
    public final void run() {
       // Dialog 3 waits for track info
       owner.removeDialog(3);
       // The owner activity serves as the toast's context.
       Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
