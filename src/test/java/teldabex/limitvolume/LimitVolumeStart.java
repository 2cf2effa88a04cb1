package teldabex.limitvolume;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as a phone would: binds the billing stand-in where the Play Store's
 * service would be, starts the launcher activity and the service it asks for, then saves a picture of
 * the screen to target/limitvolume.png and prints what it shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LimitVolumeStart {

    /** Does the host's part: binds the billing stand-in, starts the launcher activity and the services it asks for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // A bindService whose intent matches this one is connected to the given component and
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService(app));

        // The manifest's launcher activity, so the test follows whatever the app declares as its
        // entry point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        startRequestedServices();
        // The cast is unchecked: a caller that asks for a type other than the launcher activity
        // gets a ClassCastException at its own assignment.
        return (T) activity;
    }

    /** Creates each service the app asked to start: Robolectric only records startService. */
    static void startRequestedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each call takes one recorded intent off the queue and gives null once the queue is
        // empty, so every service asked for so far is created once.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Intents with no component are skipped, since no class can be named for them.
            if (started.getComponent() != null) {
                // Only onCreate runs; onStartCommand is never called, so the intent's extras reach
                // no service.
                Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                        .asSubclass(android.app.Service.class), started).create();
            }
        }
    }

    /** Ends the running VolumeService, as the system does when the app stops: its instance is static. */
    static void stopService() {
        // Calling onDestroy directly is what clears the static instance; VolumeServiceTest checks
        // that it ends up null.
        if (VolumeService.getInstance() != null)
            VolumeService.getInstance().onDestroy();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = launch();

        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view that setup laid out; the native graphics mode lets draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the target folder must already exist or
        // the stream fails to open.
        File picture = new File("target/limitvolume.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen of " + activity.getTitle() + ", saved to " + picture.getAbsolutePath());
        for (String name : new String[] {"ringer", "media", "headphone"}) {
            CheckBox box = find(activity, name + "_checkbox");
            SeekBar bar = find(activity, name + "_seek_bar");
            // A checked box with a limit of 3 of 7 prints as [x], then its text, then : maximum 3
            // of 7.
            System.out.println("  [" + (box.isChecked() ? "x" : " ") + "] " + box.getText()
                    + ": maximum " + bar.getProgress() + " of " + bar.getMax());
        }
        System.out.println("  lock: " + (PreferenceStore.getString(app, "__LOCKED__", "no").equals("yes") ? "locked" : "open")
                + "; ad banner " + (find(activity, "adView").isShown() ? "shown" : "hidden")
                + "; volume service " + (VolumeService.getInstance() != null ? "running" : "not running"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(Activity activity, String id) {
        // getIdentifier gives 0 for a name with no id resource, so a misspelt name finds no view.
        return (T) activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }
}
