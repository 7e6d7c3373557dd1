/*
 * Registers itself with LocalBroadcastManager for the given actions and keeps every matching
 * intent. Both readers idle the main looper first, so queued broadcasts are delivered before they
 * look.
 */
package com.brineria.mobilelegendsringtone;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions, in order. */
final class BroadcastRecorder extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    BroadcastRecorder(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        // An intent that carries CATEGORY_DEFAULT still matches, since a filter must list every
        // category an intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    Intent last(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        // Searches from the end so the newest matching intent wins; returns null when none came.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }
}
