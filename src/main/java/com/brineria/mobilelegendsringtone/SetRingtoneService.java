/*
 * Handles each request on the IntentService worker thread: it reads the item, asset folder and
 * sound-type extras, opens the sound from the app's assets or its URL, copies it into the public
 * folder for that type, registers it with MediaStore and makes it the default for that type. On
 * Android 10 and later MediaStore creates the file from RELATIVE_PATH and DISPLAY_NAME and the
 * bytes go through the returned URI; earlier versions write the file directly and insert a row
 * pointing at its path. Each outcome ends in finish, which shows a toast and sends a local
 * broadcast.
 */
package com.brineria.mobilelegendsringtone;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a sound to the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.brineria.mobilelegendsringtone.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.brineria.mobilelegendsringtone.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.brineria.mobilelegendsringtone.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.brineria.mobilelegendsringtone.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.brineria.mobilelegendsringtone.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to TYPE_RINGTONE; the folder and label choose notification or
        // alarm only for those exact constants and ringtone for anything else.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Without a URI neither the file name nor the source can be derived, so the request ends
        // with an error broadcast.
        if (item == null || item.uri == null) {
            finish(BROADCAST_ERROR, getString(R.string.error_could_not_get_selected_item));
            return;
        }
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // For item.uri "sounds/intro.mp3" the name is "intro.mp3", its extension "mp3" gives the
        // MIME type, and an unknown extension falls back to audio/mpeg.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        try {
            // With folder "tones" and uri "a.mp3" the asset "tones/a.mp3" is opened; a null or
            // empty folder opens the uri as it stands.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            Uri uri;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: MediaStore places the file in the public folder for us.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A null insert is turned into an IOException so it reaches the same error
                    // broadcast as a failed copy.
                    if (uri == null) {
                        throw new IOException(directory + "/" + name);
                    }
                    copy(in, resolver.openOutputStream(uri));
                } else {
                    File targetFolder = Environment.getExternalStoragePublicDirectory(directory);
                    // If the folder cannot be created, the FileOutputStream constructor throws
                    // FileNotFoundException, which the catch below handles.
                    targetFolder.mkdirs();
                    File target = new File(targetFolder, name);
                    copy(in, new FileOutputStream(target));
                    // The path is stored after the copy so the inserted row points at a file that
                    // already holds the sound; getContentUriForPath picks the MediaStore table
                    // from that path.
                    values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                    uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                    if (uri == null) {
                        throw new IOException(target.getAbsolutePath());
                    }
                }
            } finally {
                // Closes the input whatever the copy or insert did; copy closes the output itself.
                in.close();
            }
            // Reached only with a non-null uri, since both branches throw when the insert returns
            // null.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            finish(BROADCAST_RINGTONE_SET, getString(R.string.ringtone_set, item.title, typeLabel(type)));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            finish(BROADCAST_ERROR, getString(R.string.error_setting_ringtone, item.title, typeLabel(type)));
        }
    }

    /**
     * Moves up to 8192 bytes per pass until read returns -1, and closes the output even when a
     * read or write throws; the caller still owns and closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }

    private String typeLabel(int type) {
        return getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
    }

    /**
     * The toast is posted to the main looper because onHandleIntent runs on a worker thread. The
     * broadcast stays within this process, and since it carries CATEGORY_DEFAULT, a receiver's
     * filter must list that category to match.
     */
    private void finish(String action, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
