package com.zenrorix.dgsframework;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a phone does, here under Robolectric, once for each manifest address in the
 * system property "server" (comma separated), in the same app storage, and prints what a user sees.
 * Run: mvn -q test -Dtest=Launch -Dserver=http://127.0.0.1:8000/mobile/e_CRM.json
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void launch() throws Exception
    {
        // Uses the default address when the "server" property is not set.
        for (String server : System.getProperty("server", "http://127.0.0.1:8000/mobile/e_CRM.json").split(","))
        {
            // Allows more time than the unit tests, since a real server may be slow.
            DGSMainActivity activity = start(server, 30000);
            System.out.println("launch " + server + "\n  web view: " + loadedUrl(activity));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing())
                System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
            try (Stream<Path> files = Files.walk(Paths.get(activity.mLocalRootPath)))
            {
                files.filter(Files::isRegularFile).forEach(f -> System.out.println("  file: " + f));
            }
        }
    }

    /**
     * Starts DGSMainActivity with the manifest address in its Intent, then runs the main looper until
     * the web view has loaded a page or a new dialog other than the progress dialog shows, or the given time passes.
     */
    static DGSMainActivity start(String server, long millis) throws InterruptedException
    {
        // A dialog left over from an earlier launch in the same run must not count as new.
        Dialog before = ShadowDialog.getLatestDialog();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DGSMainActivity.class).putExtra("ServerJSON", server);
        DGSMainActivity activity = Robolectric.buildActivity(DGSMainActivity.class, intent).setup().get();
        // The deadline uses wall-clock time because downloads run on real threads. The short sleep
        // lets those threads progress between passes.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5))
        {
            // Advances the main looper's clock by 100 ms each pass and runs whatever tasks fall
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The progress dialog shows during downloads, so only another dialog, such as the
            // error dialog, ends the wait.
            if (dialog != before && dialog.isShowing() && !(dialog instanceof ProgressDialog))
                break;
            if (loadedUrl(activity) != null)
            {
                // a real web view reports the page loaded; then delayed posts such as closing the progress dialog run
                shadowOf((WebView) activity.findViewById(100)).performSuccessfulPageLoadClientCallbacks();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                break;
            }
        }
        return activity;
    }

    static String loadedUrl(DGSMainActivity activity)
    {
        return shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
    }
}
