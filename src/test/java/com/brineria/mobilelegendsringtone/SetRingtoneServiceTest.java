/*
 * Drives SetRingtoneService by calling onHandleIntent directly, so no intent delivery or worker
 * thread is involved. For each ringtone type, the test follows the default URI that
 * RingtoneManager reports back to a MediaStore row, then checks the file on disk and the row's
 * type flags. A BroadcastRecorder collects the success and error actions in arrival order, so each
 * request's outcome is read by its index.
 */
package com.brineria.mobilelegendsringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Builds the request the service reads: the audio item and a RingtoneManager type constant,
     * under the service's own extra keys.
     */
    private Intent request(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        return intent;
    }

    @Test
    public void eachTypeGoesToItsFolderMediaStoreAndDefault() {
        // The three arrays run in parallel: index i pairs a type with the folder its file should
        // land in and the one flag column that should read 1.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        AudioItem item = new AudioItem("audio476056_chime.wav", "Chime", "", AudioItem.TrackType.ASSET);
        // The same service instance handles all three requests in turn, so any state carried
        // between calls would show in the later rounds.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        BroadcastRecorder recorder = new BroadcastRecorder(context, SetRingtoneService.BROADCAST_RINGTONE_SET,
                SetRingtoneService.BROADCAST_ERROR);

        for (int i = 0; i < types.length; i++) {
            service.onHandleIntent(request(item, types[i]));

            // The default is read back from settings rather than from the service, so this check
            // covers both the copy and the default being set.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            try (Cursor row = context.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                assertEquals(folders[i], file.getParentFile().getName());
                assertTrue(file.length() > 0);
                for (int f = 0; f < flags.length; f++) {
                    // Only the flag at the type's own index may be 1; for TYPE_NOTIFICATION (i =
                    // 1) the expected values are 0, 1, 0 for ringtone, notification and alarm.
                    assertEquals(f == i ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[f])));
                }
            }
            // Actions are kept in arrival order, so round i's broadcast sits at index i; an extra
            // broadcast in an earlier round would shift it and fail here.
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, recorder.actions().get(i));
        }
    }

    @Test
    public void aMissingSoundSendsError() {
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        BroadcastRecorder recorder = new BroadcastRecorder(context, SetRingtoneService.BROADCAST_RINGTONE_SET,
                SetRingtoneService.BROADCAST_ERROR);

        service.onHandleIntent(request(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_ALARM));

        // Comparing the whole list means exactly one broadcast, the error; a success broadcast
        // sent as well would also fail.
        assertEquals(List.of(SetRingtoneService.BROADCAST_ERROR), recorder.actions());
    }
}
