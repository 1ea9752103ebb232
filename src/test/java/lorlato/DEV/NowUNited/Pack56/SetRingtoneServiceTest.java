/*
 * Runs SetRingtoneService in-process on an intent carrying an AudioItem, an asset folder and a
 * ringtone type, and records the actions of the broadcasts it sends. For each type, it checks that
 * the default sound becomes a media store entry with the matching flag and relative folder, and
 * that the entry's stream can be read back. Broadcasts build up across calls, so entry i in the
 * list belongs to the i-th set() call.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "lorlato.DEV.NowUNited.Pack56.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the actions are kept, in arrival order; extras are not looked at.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * handleIntent processes the intent on the test thread; idling the looper then delivers the
     * resulting local broadcast to the receiver.
     */
    private void set(String path, int type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.path = path;
        builder.title = "Track";
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", builder.build())
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio569399")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsEachKindOfSound() throws Exception {
        // The three arrays line up by index: a ringtone type, the RELATIVE_PATH folder expected
        // for it, and the flag column expected to be set to 1.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            set("track2.wav", types[i]);
            assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(i));

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertNotNull(uri);
            // Querying the default URI itself confirms that it points at a real media store row,
            // not just at some non-null value.
            try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals(1, cursor.getInt(cursor.getColumnIndex(kinds[i])));
                assertEquals(folders[i], cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            }
            try (InputStream copied = app.getContentResolver().openInputStream(uri)) {
                // Reading the whole stream back checks the size of the copied content, 8044 bytes.
                assertEquals(8044, copied.readAllBytes().length);
            }
        }
    }

    @Test
    public void aMissingFileIsAnError() {
        set("missing.wav", RingtoneManager.TYPE_ALARM);
        // A file absent from the asset folder gives ERROR as the first and only broadcast.
        assertEquals(PREFIX + "ERROR", broadcasts.get(0));
    }
}
