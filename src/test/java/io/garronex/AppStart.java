/*
 * Walks the app's screens the way a launcher would. The package manager resolves the launcher
 * activity, and Robolectric builds it from a main or view intent. Each pass of the loop takes a
 * screenshot and then follows the activity that screen started. The class and intent variables
 * carry one screen's request into the next pass, so the chain follows exactly what each activity
 * asked to open.
 */
package io.garronex;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part. Launches the manifest's launcher activity (with the URL of the system
 * property "start.url" as its data, for a deep link), then starts in turn each activity that the app asks for,
 * writes a PNG of each screen to target/screens/ and prints the chain.
 * Run: mvn test -Dtest=AppStart [-Dstart.url=https://...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * Caps the chain at six screens, so an app whose activities keep starting one another still
     * ends; the sixth shot ends the run even if another start is queued.
     */
    private static final int MAX_SCREENS = 6;

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<ResolveInfo> found = pm.queryIntentActivities(launch, 0);
        if (found.isEmpty()) fail("the manifest declares no launcher activity");
        // Only the first match is used; with several launcher activities, the resolver's order
        // decides which one starts.
        ActivityInfo info = found.get(0).activityInfo;
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(info.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("start: " + info.name + " is not compiled yet (see the README's list of files left out)");
            fail(info.name + " is not compiled yet");
            // fail throws, so this return is never reached; it lets the compiler treat cls as
            // assigned after the try.
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(info.packageName, info.name);
        String url = System.getProperty("start.url");
        // With a non-empty start.url the launch becomes a view intent carrying that URI, aimed at
        // the same launcher class; an empty property keeps the plain launcher intent.
        if (url != null && !url.isEmpty()) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClassName(info.packageName, info.name);
        for (int i = 1; i <= MAX_SCREENS; i++) {
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Idling the main looper runs the work the activity posted during setup, so the shot
            // shows the settled screen and any start it queued is recorded.
            shadowOf(Looper.getMainLooper()).idle();
            File png = Screens.shot(activity, i + "-" + cls.getSimpleName());
            System.out.println("start: " + i + " " + cls.getName() + " " + intent + " -> " + png);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Stops when nothing was started or the intent names no component, because an implicit
            // intent gives Class.forName below no class to load.
            if (next == null || next.getComponent() == null) break;
            cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            intent = next;
        }
    }
}
