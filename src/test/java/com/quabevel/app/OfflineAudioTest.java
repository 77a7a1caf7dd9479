/*
 * Checks the offline-audio API that OfflineActivity answers inside shouldInterceptRequest.
 * Requests carrying the X-QuabeVel-Offline header download, report, stream and remove one surah
 * file in the app's files directory. The paket routes start or stop a whole reciter pack, which
 * AudioPackService downloads in the foreground. A local HTTPS server serves 114 small recordings
 * for one reciter, each holding the text "surah N", so that streamed bytes can be checked exactly.
 */
package com.quabevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Jobs 6 and 7 against the audio host's stand-in, which holds one reader's recordings. */
@RunWith(RobolectricTestRunner.class)
public class OfflineAudioTest {
    private static final String API = "https://app-site.example/api/cevrimdisi-ses/";
    private HttpsServer audioHost;

    // Started within each test, once Robolectric has installed its security provider.
    @Before public void startAudioHost() throws Exception {
        Path recordings = Files.createTempDirectory("recordings");
        // One file per surah, 1 to 114, for the reciter the tests download.
        for (int surah = 1; surah <= 114; surah++)
            Files.writeString(recordings.resolve("maher-al-muaiqly-" + surah + ".mp3"), "surah " + surah);
        // The second path is an empty data file; these tests only need the recordings.
        audioHost = StandInServer.start(recordings, Files.createTempFile("service", ".txt"));
    }

    @After public void stopAudioHost() {
        audioHost.stop(0);
    }

    @Test public void oneSurahIsDownloadedReportedStreamedAndRemoved() throws Exception {
        WebViewHost host = new WebViewHost();
        String surah = "?reciter=maher-al-muaiqly&surah=2";
        // Without the offline header the route is refused with 403.
        assertEquals(403, host.intercept("GET", API + "download" + surah).getStatusCode());
        // With the header, POST on download is still refused with 403.
        assertEquals(403, offline(host, "POST", "download" + surah).getStatusCode());
        assertEquals("{\"available\":false,\"bundled\":false}",
                WebViewHost.body(offline(host, "GET", "status" + surah)));

        // GET on download fetches the file from the server and reports it available but not
        // bundled.
        assertEquals("{\"available\":true,\"bundled\":false}",
                WebViewHost.body(offline(host, "GET", "download" + surah)));
        File file = new File(host.activity.getFilesDir(), "offline-audio/maher-al-muaiqly-2.mp3");
        assertEquals("surah 2", Files.readString(file.toPath()));
        // The stream route now serves the downloaded file for this surah.
        WebResourceResponse stream = host.intercept("GET",
                "https://app-site.example/api/ayetler/audio/stream" + surah, "Range", "bytes=6-");
        assertEquals(206, stream.getStatusCode());
        assertArrayEquals("2".getBytes(StandardCharsets.UTF_8), stream.getData().readAllBytes());

        assertEquals("{\"available\":false,\"bundled\":false}",
                WebViewHost.body(offline(host, "GET", "remove" + surah)));
        // Remove deletes the downloaded file as well as reporting it unavailable.
        assertFalse(file.exists());

        // The server has no recordings for this reciter, so the download fails with 503 and the
        // body carries the server's 404.
        WebResourceResponse lacking = offline(host, "GET", "download?reciter=saad-ghamadi&surah=2");
        assertEquals(503, lacking.getStatusCode());
        assertTrue(WebViewHost.body(lacking).contains("HTTP 404"));
        // Surah 1 stays available because it is bundled, so remove reports available and bundled
        // true.
        assertEquals("{\"available\":true,\"bundled\":true}",
                WebViewHost.body(offline(host, "GET", "remove?surah=1")));
        // Unknown actions under the API get 404.
        assertEquals(404, offline(host, "GET", "other" + surah).getStatusCode());
    }

    @Test public void wholePackDownloadsInTheForegroundUntilComplete() throws Exception {
        WebViewHost host = new WebViewHost();
        // baslat sets the pack to downloading and asks Android to start AudioPackService.
        JSONObject started = pack(host, "POST", "baslat?reciter=maher-al-muaiqly");
        assertEquals("downloading", started.getString("phase"));
        Service service = startService(host);
        Notification notice = shadowOf(service).getLastForegroundNotification();
        // The foreground notification offers a stop action as its first button.
        assertEquals("Durdur", notice.actions[0].title.toString());

        // The service stops itself once the pack is done; await keeps the main looper running
        // until then.
        WebViewHost.await(() -> shadowOf(service).isStoppedBySelf());
        JSONObject done = pack(host, "GET", "durum?reciter=maher-al-muaiqly");
        assertEquals("complete", done.getString("phase"));
        // All 114 recordings end up downloaded, which is 100 percent.
        assertEquals(114, done.getInt("downloaded"));
        assertEquals(100.0, done.getDouble("percent"), 0);
        // baslat accepts POST only; GET gets 405.
        assertEquals(405, offline(host, "GET", "paket/baslat?reciter=maher-al-muaiqly").getStatusCode());
    }

    @Test public void durdurPausesARunningPack() throws Exception {
        WebViewHost host = new WebViewHost();
        pack(host, "POST", "baslat?reciter=nasser-al-qatami");
        // durdur before the service has run marks the pack stopping; when the service runs it ends
        // paused with nothing downloaded.
        assertEquals("stopping", pack(host, "POST", "durdur?reciter=nasser-al-qatami").getString("phase"));
        Service service = startService(host);
        WebViewHost.await(() -> shadowOf(service).isStoppedBySelf());
        JSONObject paused = pack(host, "GET", "durum?reciter=nasser-al-qatami");
        assertEquals("paused", paused.getString("phase"));
        assertEquals(0, paused.getInt("downloaded"));
    }

    private static WebResourceResponse offline(WebViewHost host, String method, String route) {
        // Every API call here carries the offline header, except the direct intercepts in the
        // first test.
        return host.intercept(method, API + route, "X-QuabeVel-Offline", "1");
    }

    private static JSONObject pack(WebViewHost host, String method, String action) throws Exception {
        // The paket routes answer with a JSON status object holding phase and progress.
        return new JSONObject(WebViewHost.body(
                offline(host, method, "paket/" + action)));
    }

    /** Robolectric starts a service only when told: the one that baslat asked for. */
    private static Service startService(WebViewHost host) {
        Intent intent = shadowOf(host.activity.getApplication()).getNextStartedService();
        assertEquals(AudioPackService.class.getName(), intent.getComponent().getClassName());
        // startCommand delivers the intent that baslat sent, so the service runs exactly as
        // requested.
        return Robolectric.buildService(AudioPackService.class, intent).create().startCommand(0, 1).get();
    }
}
