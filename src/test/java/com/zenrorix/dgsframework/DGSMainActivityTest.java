/*
 * Robolectric tests that launch DGSMainActivity against a local HTTP server and check what lands
 * in its www folder, which URL the web view loads, which dialogs show and which paths the server
 * was asked for. Each test first calls serve, which writes a manifest and its listed files under a
 * temporary folder and starts the server. It then calls Launch.start, which runs the main looper
 * until a page loads or a dialog shows. The server handler records every request path and can hold
 * a response after its headers until release is counted down.
 */
package com.zenrorix.dgsframework;

import static com.zenrorix.dgsframework.Launch.loadedUrl;
import static com.zenrorix.dgsframework.Launch.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.cordova.engine.SystemWebView;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DGSMainActivityTest
{
    static final String MANIFEST = "/mobile/e_CRM.json";

    @Rule public TemporaryFolder site = new TemporaryFolder();
    HttpServer server;
    /**
     * The handler runs on server threads while the test thread reads and clears this list, so a
     * concurrent list is used.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test thread sets it and the server threads read it.
     */
    volatile boolean stall;
    /**
     * A one-shot latch: once counted down, any stalled or later stalled response completes at
     * once.
     */
    final CountDownLatch release = new CountDownLatch(1);

    @After
    public void stop()
    {
        // Releasing first lets a stalled handler finish rather than stay blocked; server is null
        // when a test never called serve.
        release.countDown();
        if (server != null)
            server.stop(0);
    }

    /** Serves the folder site on 127.0.0.1: a manifest listing the given files, each holding its own name; returns the manifest's address. */
    String serve(String... files) throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back below to build the
        // addresses.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // The request path maps straight into the temporary folder; if that file is missing,
            // readAllBytes throws before any headers go out, so the download fails.
            byte[] body = Files.readAllBytes(new File(site.getRoot(), exchange.getRequestURI().getPath()).toPath());
            exchange.sendResponseHeaders(200, body.length);
            // With stall set, the headers and content length are flushed, then the body waits on
            // release.
            if (stall)
                try { exchange.getResponseBody().flush(); release.await(); } catch (InterruptedException e) {}
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/mobile";
        write(MANIFEST, "{\"ver\": \"1\", \"root\": \"" + root + "\", \"files\": [\"" + String.join("\", \"", files) + "\"]}");
        for (String name : files)
            write("/mobile/" + name, name);
        server.start();
        return root + "/e_CRM.json";
    }

    void write(String path, String text) throws Exception
    {
        File file = new File(site.getRoot(), path);
        // Creates the parent folders that nested names such as js/app.js need.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] read(File file) throws Exception
    {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void firstRunDownloadsListedFilesIntoWwwAndOpensIndex() throws Exception
    {
        String address = serve("index.html", "js/app.js");
        DGSMainActivity activity = start(address, 10000);
        File www = new File(activity.mLocalRootPath);

        // The activity's view with id 100 is the web view that Launch reads the loaded URL from.
        assertTrue(activity.findViewById(100) instanceof SystemWebView);
        assertTrue(www.getPath().endsWith("/app_database/www"));
        assertArrayEquals(read(new File(site.getRoot(), "mobile/index.html")), read(new File(www, "index.html")));
        assertArrayEquals(read(new File(site.getRoot(), "mobile/js/app.js")), read(new File(www, "js/app.js")));
        // The fetched manifest is kept locally as www/Index.json.
        assertArrayEquals(read(new File(site.getRoot(), MANIFEST)), read(new File(www, "Index.json")));
        assertEquals("file://" + www + "/index.html", loadedUrl(activity));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("리소스 다운로드...", shadowOf(progress).getMessage().toString());
        // The progress maximum equals the count of listed files, here two.
        assertEquals(2, progress.getMax());
        assertEquals(2, progress.getProgress());
        assertFalse(progress.isShowing());

        // an unreadable local Index.json counts as a first run
        Files.write(new File(www, "Index.json").toPath(), "not a manifest".getBytes(StandardCharsets.UTF_8));
        activity = start(address, 10000);
        assertArrayEquals(read(new File(site.getRoot(), MANIFEST)), read(new File(www, "Index.json")));
        assertEquals("file://" + www + "/index.html", loadedUrl(activity));
    }

    @Test
    public void sameVersionWithAllFilesFetchesOnlyTheManifest() throws Exception
    {
        String address = serve("index.html", "js/app.js");
        start(address, 10000);
        // Clearing here means only the second launch's requests are checked.
        requests.clear();

        DGSMainActivity activity = start(address, 10000);

        assertEquals("file://" + activity.mLocalRootPath + "/index.html", loadedUrl(activity));
        // Guards against the loop below passing on an empty list.
        assertFalse(requests.isEmpty());
        for (String request : requests)
            assertEquals(MANIFEST, request);
    }

    @Test
    public void sameVersionWithAFileMissingFetchesTheFilesAgain() throws Exception
    {
        String address = serve("index.html", "js/app.js");
        File app = new File(start(address, 10000).mLocalRootPath, "js/app.js");
        app.delete();
        requests.clear();

        DGSMainActivity activity = start(address, 10000);

        assertTrue(requests.contains("/mobile/js/app.js"));
        assertArrayEquals(read(new File(site.getRoot(), "mobile/js/app.js")), read(app));
        assertEquals("file://" + activity.mLocalRootPath + "/index.html", loadedUrl(activity));

        // a listed file that the server fails to send: the progress dialog closes and the local copy opens
        app.delete();
        // Deleting the source file makes the server fail that request.
        new File(site.getRoot(), "mobile/js/app.js").delete();
        activity = start(address, 10000);
        // The latest dialog is the progress dialog from this launch.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("file://" + activity.mLocalRootPath + "/index.html", loadedUrl(activity));
    }

    @Test
    public void unreadableManifestOrUnreachableServerOpensTheLocalCopy() throws Exception
    {
        String address = serve("index.html");
        String index = "file://" + start(address, 10000).mLocalRootPath + "/index.html";

        // The local copy from the first launch must still open when the fetched manifest cannot be
        // parsed.
        write(MANIFEST, "not a manifest");
        assertEquals(index, loadedUrl(start(address, 10000)));

        // The stalled response must not block the launch past the ten-second limit given to start.
        stall = true; // the server sends the headers, then no more
        assertEquals(index, loadedUrl(start(address, 10000)));

        // Stopping the server makes connections fail outright.
        stop();
        assertEquals(index, loadedUrl(start(address, 10000)));
    }

    @Test
    public void unreachableServerWithNothingLocalShowsErrorThatClosesTheApp() throws Exception
    {
        String address = serve("index.html");
        // Stopped before any launch, so there is no local copy to fall back on.
        server.stop(0);

        DGSMainActivity activity = start(address, 10000);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("오류", shadowOf(dialog).getTitle().toString());
        assertEquals("네트워크 오류로 인해 앱을 종료 합니다.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's posted work run before checking that the activity finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nameLeadingOutOfWwwIsRefused() throws Exception
    {
        String address = serve("index.html", "../x");

        // the refused file fails like a failed download: the files already fetched open
        DGSMainActivity activity = start(address, 10000);
        File www = new File(activity.mLocalRootPath);

        assertEquals("file://" + www + "/index.html", loadedUrl(activity));
        assertArrayEquals(read(new File(site.getRoot(), "mobile/index.html")), read(new File(www, "index.html")));
        // The refused file must be neither written outside www nor requested from the server.
        assertFalse(new File(www.getParentFile(), "x").exists());
        assertFalse(requests.contains("/mobile/../x"));
    }
}
