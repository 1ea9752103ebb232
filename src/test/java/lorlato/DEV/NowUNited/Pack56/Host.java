package lorlato.DEV.NowUNited.Pack56;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of Android's host that Robolectric leaves out for the audio screen: it runs the player and the
 * playlist manager when they are started, and hands the player's binder to those that bind it.
 */
class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One player for the whole test: start intents and binds both reach this instance.
     */
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    // every service intent started; those of other services are not run
    final List<Intent> started = new ArrayList<>();

    Host() {
        // Binding to AudioService from any component returns this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    // Runs what was started until nothing more is
    void run() {
        Intent next;
        do {
            // Idle first so work posted by earlier steps can start further services.
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            started.add(next);
            String name = next.getComponent().getClassName();
            // Intents of other services are recorded but never run.
            if (name.equals(AudioService.class.getName())) {
                audio.get().onStartCommand(next, 0, 1);
            } else if (name.equals(Audio569399_PlaylistManager.class.getName())) {
                // A new IntentService for each intent, handled at once on the test thread.
                Audio569399_PlaylistManager manager = Robolectric.buildIntentService(Audio569399_PlaylistManager.class, next).create().get();
                manager.onHandleIntent(next);
            }
        } while (true);
    }
}
