package lorlato.DEV.NowUNited.Pack56;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the ringtone, the notification sound or the alarm sound: copies its file, bundled or at a URL,
 * into the MediaStore's folder for that kind of sound and makes it Android's default.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "lorlato.DEV.NowUNited.Pack56.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type counts as a ringtone, and any type other than notification or alarm goes
        // into the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        String name = AudioItem.getFileName(item.path);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the file name's extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // Only the flag for the chosen kind of sound is set, and the file is not listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        String action = BROADCAST_ERROR;
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        try {
            // The MediaStore entry is made first, because its URI is where the file is copied.
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A bundled track is opened from the assets, under the folder when one is given; any
            // other track is fetched from its path as a URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.path : item.path)
                    : new URL(item.path).openStream();
            // Both streams close even when opening the output throws.
            try (InputStream source = in; OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = source.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            // The default changes only after the whole file is copied.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // Any failure removes the entry made above, so no partial file stays in the
            // MediaStore.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
        }
        // Exactly one broadcast per request: RINGTONE_SET on success, ERROR otherwise.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
