package com.brineria.mobilelegendsringtone;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio476064$19 implements Runnable {
    final Audio476064 owner;

    Audio476064$19(Audio476064 audio476064) {
        owner = audio476064;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
