/*
 * Host stand-in: the part of Android that Robolectric does not play. It starts the process as
 * Android would (the manifest's FirebaseInitProvider installed first), launches the launcher's
 * activity, and while the main looper runs hands each activity that the app starts on to a new
 * instance or, by its launch mode, to the running one's onNewIntent. Other apps' activities (the
 * browser, the document picker) stay recorded for Robolectric's shadows.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    public Host() {
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    /** Starts the app from its launcher icon, or with extras as a notification's tap would. */
    public Activity launch(Intent extras) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        return start(intent);
    }

    /** Runs the main looper, its clock kept with real time, and hands started activities on until the condition holds, 10 s at most. */
    public boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Robolectric gives the newest first: take the app's own, then start them oldest first.
            List<Intent> started = new ArrayList<>();
            Intent next;
            while ((next = shadowOf(app).peekNextStartedActivity()) != null && next.getComponent() != null
                    && app.getPackageName().equals(next.getComponent().getPackageName())) {
                started.add(0, shadowOf(app).getNextStartedActivity());
            }
            for (Intent intent : started) {
                start(intent);
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** The newest running instance of the activity class, or null. */
    public <T extends Activity> T current(Class<T> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (type.isInstance(activity) && !activity.isFinishing()) {
                return type.cast(activity);
            }
        }
        return null;
    }

    /** Destroys the running activity and restores a new one from its saved state, as a rotation does. */
    public Activity recreate(Activity running) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == running) {
                return controller.recreate().get();
            }
        }
        return null;
    }

    /** Hands one intent on, as startActivity would. */
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            Activity running = current(type);
            boolean onTop = running != null && running == current(Activity.class);
            if (running != null && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && onTop)) {
                for (ActivityController<? extends Activity> controller : activities) {
                    if (controller.get() == running) {
                        controller.newIntent(intent);
                    }
                }
                return running;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller);
            return controller.get();
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
