/*
 * Exercises OfflineActivity through WebViewHost, which calls the WebView clients and the bridge
 * directly. It checks which page a start intent loads and how back moves through history, and
 * which link loads stay in the WebView, leave it or are blocked. It covers what
 * shouldInterceptRequest serves from assets online, offline and after load failures, the
 * microphone permission flow, and ranged streaming of a bundled recording. It also checks how the
 * bridge answers malformed commands. Network state comes from Robolectric's ConnectivityManager
 * shadow, set by online() or cleared for offline checks.
 */
package com.quabevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflineActivityTest {
    @Test public void startLoadsTheSiteOrMessagesAndBackWalksHistory() {
        // The launcher entry resolves to OfflineActivity itself.
        assertEquals(OfflineActivity.class.getName(),
                WebViewHost.launcher().getComponent().getClassName());
        WebViewHost host = new WebViewHost();
        assertEquals("https://app-site.example/", shadowOf(host.web).getLastLoadedUrl());
        // A new intent with the messages extra switches the same activity to the messages page
        // without starting another one.
        host.controller.newIntent(new Intent().putExtra("messages", true));
        assertEquals("https://app-site.example/arkadaslar", shadowOf(host.web).getLastLoadedUrl());
        // Both pages loaded, as the WebView's history would hold them.
        shadowOf(host.web).pushEntryToHistory("https://app-site.example/");
        shadowOf(host.web).pushEntryToHistory("https://app-site.example/arkadaslar");
        // With earlier history the first back press calls goBack and keeps the activity open.
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(host.web).getGoBackInvocations());
        assertFalse(host.activity.isFinishing());
        // The second back press finishes the activity instead of going back again.
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(host.activity.isFinishing());

        // The messages extra works on a fresh launch as well as on a new intent.
        WebViewHost messages = new WebViewHost(WebViewHost.launcher().putExtra("messages", true));
        assertEquals("https://app-site.example/arkadaslar",
                shadowOf(messages.web).getLastLoadedUrl());
    }

    @Test public void linksStayOnTheSiteAndTappedHttpsLinksOpenOutside() {
        WebViewHost host = new WebViewHost();
        WebViewClient client = shadowOf(host.web).getWebViewClient();
        ShadowActivity activity = shadowOf(host.activity);
        // A site link returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(host.web,
                WebViewHost.request("GET", "https://app-site.example/notlar", true, false)));
        // Another host without a user gesture is blocked (true) and opens nothing.
        assertTrue(client.shouldOverrideUrlLoading(host.web,
                WebViewHost.request("GET", "https://example.org/a", true, false)));
        // Plain http is blocked even with a gesture.
        assertTrue(client.shouldOverrideUrlLoading(host.web,
                WebViewHost.request("GET", "http://example.org/a", true, true)));
        // The site's host on another port counts as outside the site, and without the main frame
        // it is blocked.
        assertTrue(client.shouldOverrideUrlLoading(host.web,
                WebViewHost.request("GET", "https://app-site.example:8443/", false, true)));
        // None of the three blocked loads started an activity.
        assertNull(activity.getNextStartedActivity());

        // An https link to another host, tapped by the user, is handed to a browser through
        // ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(host.web,
                WebViewHost.request("GET", "https://example.org/a", true, true)));
        Intent opened = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.org/a"), opened.getData());

        // From here an intent that no activity resolves makes startActivity fail, which the
        // activity reports with a toast.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(host.web,
                WebViewHost.request("GET", "https://example.org/b", true, true));
        assertEquals("Bağlantıyı açacak tarayıcı bulunamadı.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void offlinePagesComeFromAssetsWithPolicies() throws Exception {
        online();
        WebViewHost host = new WebViewHost();
        // Online, site pages are left to the network, while /android-app/ is always local.
        assertNull(host.intercept("GET", "https://app-site.example/notlar"));
        // Under the android-app path, a missing asset still gets a local 404 rather than going to
        // the network.
        WebResourceResponse missing = host.intercept("GET", "https://app-site.example/android-app/x.js");
        assertEquals(404, missing.getStatusCode());
        WebResourceResponse sizes = host.intercept("GET",
                "https://app-site.example/android-app/data/audio-sizes.json");
        assertEquals("application/json", sizes.getMimeType());
        // The JSON file carries no Content-Security-Policy header, unlike the HTML pages below.
        assertFalse(sizes.getResponseHeaders().containsKey("Content-Security-Policy"));

        // A failed main-frame load of a page reloads it, now served from the saved copy.
        WebViewClient client = shadowOf(host.web).getWebViewClient();
        // An SSL handshake failure does not switch the page to the saved copy; the next intercept
        // still returns null.
        client.onReceivedError(host.web,
                WebViewHost.request("GET", "https://app-site.example/notlar", true, false),
                error(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE));
        assertNull(host.intercept("GET", "https://app-site.example/notlar"));
        // A host lookup failure does switch it, and the page is loaded again.
        client.onReceivedError(host.web,
                WebViewHost.request("GET", "https://app-site.example/notlar", true, false),
                error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals("https://app-site.example/notlar", shadowOf(host.web).getLastLoadedUrl());
        // The reload of that page is now served from assets as HTML with a Permissions-Policy
        // header.
        WebResourceResponse page = host.intercept("GET", "https://app-site.example/notlar");
        assertEquals("text/html", page.getMimeType());
        assertTrue(page.getResponseHeaders().containsKey("Permissions-Policy"));
        assertTrue(WebViewHost.body(page).contains("<h1>Notlar</h1>"));

        // With no network at all, "/" and "/ayetler" are index.html; only GET is served.
        WebViewHost offline = new WebViewHost();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // A 200 with a CSP starting with default-src 'none' and the page's heading shows a local
        // page, not a network fallback.
        WebResourceResponse index = offline.intercept("GET", "https://app-site.example/ayetler");
        assertEquals(200, index.getStatusCode());
        assertTrue(index.getResponseHeaders().get("Content-Security-Policy")
                .startsWith("default-src 'none'"));
        assertTrue(WebViewHost.body(index).contains("<h1>Ayetler</h1>"));
        // Non-GET methods, paths containing a dot-dot segment and other hosts are not served
        // locally.
        assertNull(offline.intercept("POST", "https://app-site.example/"));
        assertNull(offline.intercept("GET", "https://app-site.example/../x"));
        assertNull(offline.intercept("GET", "https://other.example/"));
    }

    @Test public void serverErrorsFallBackToSavedPagesOnlyFrom500() {
        online();
        WebViewHost host = new WebViewHost();
        WebViewClient client = shadowOf(host.web).getWebViewClient();
        // A 404 on a main-frame load leaves the page with the network.
        client.onReceivedHttpError(host.web,
                WebViewHost.request("GET", "https://app-site.example/kesfet", true, false),
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        assertNull(host.intercept("GET", "https://app-site.example/kesfet"));
        // A 502 on the same page makes the next intercept answer from the saved copy with 200.
        client.onReceivedHttpError(host.web,
                WebViewHost.request("GET", "https://app-site.example/kesfet", true, false),
                new WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", null, null));
        assertEquals(200, host.intercept("GET", "https://app-site.example/kesfet").getStatusCode());
    }

    @Test public void microphoneIsGrantedForAudioAloneOnTheReadingPages() {
        WebViewHost host = new WebViewHost();
        // The first audio request makes the activity ask Android for RECORD_AUDIO.
        Request audio = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(host.web).getWebChromeClient().onPermissionRequest(audio);
        ShadowActivity.PermissionsRequest prompt = shadowOf(host.activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, prompt.requestedPermissions);
        // While that prompt is open, a second request is denied at once.
        Request second = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(host.web).getWebChromeClient().onPermissionRequest(second);
        assertTrue(second.denied);
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // After the grant, the first request receives exactly the audio resource.
        host.activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, audio.granted);

        // Asking for video together with audio is denied as a whole.
        Request both = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(host.web).getWebChromeClient().onPermissionRequest(both);
        assertTrue(both.denied);
        // With the permission already held, a lone audio request is granted.
        Request again = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(host.web).getWebChromeClient().onPermissionRequest(again);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, again.granted);
        // After loading another site page the same request is denied, so the grant depends on the
        // current page.
        host.web.loadUrl("https://app-site.example/notlar");
        Request elsewhere = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(host.web).getWebChromeClient().onPermissionRequest(elsewhere);
        assertTrue(elsewhere.denied);
    }

    @Test public void bundledSurahStreamsWithRanges() throws Exception {
        WebViewHost host = new WebViewHost();
        // Surah 1 by this reciter is bundled in the app and is 4160 bytes long.
        String stream = "https://app-site.example/api/ayetler/audio/stream?reciter=yasser-al-dosari&surah=1";
        WebResourceResponse whole = host.intercept("GET", stream);
        assertEquals(200, whole.getStatusCode());
        assertEquals("4160", whole.getResponseHeaders().get("Content-Length"));
        assertEquals(4160, whole.getData().readAllBytes().length);

        // The header name is given in lower case and still honoured. Bytes 104 to 107 inclusive
        // are 4 bytes.
        WebResourceResponse part = host.intercept("GET", stream, "range", "bytes=104-107");
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 104-107/4160", part.getResponseHeaders().get("Content-Range"));
        byte[] frame = new byte[4];
        assertEquals(4, part.getData().read(frame));
        // These must be exactly the four bytes found at offsets 104 to 107 of the bundled file.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFB, 0x10, (byte) 0xC0}, frame);
        // The partial stream ends after the requested bytes.
        assertEquals(-1, part.getData().read());

        // A suffix range of 10 bytes from 4160 gives 4160 - 10 = 4150 up to the last byte, 4159.
        WebResourceResponse tail = host.intercept("GET", stream, "Range", "bytes=-10");
        assertEquals("bytes 4150-4159/4160", tail.getResponseHeaders().get("Content-Range"));
        // HEAD gets the 206 status and headers but no body.
        WebResourceResponse head = host.intercept("HEAD", stream, "Range", "bytes=0-");
        assertEquals(206, head.getStatusCode());
        assertNull(head.getData());
        // A start equal to the length, 4160, lies past the last byte (4159), so the range cannot
        // be satisfied.
        assertEquals(416, host.intercept("GET", stream, "Range", "bytes=4160-").getStatusCode());
        // A range with neither start nor suffix length is also rejected with 416.
        assertEquals(416, host.intercept("GET", stream, "Range", "bytes=-").getStatusCode());
        // Surah 2 is not bundled, so the request goes to the network.
        assertNull(host.intercept("GET", stream.replace("surah=1", "surah=2")));
        // Surah 115 and an unknown reciter get 400 locally rather than going to the network.
        assertEquals(400, host.intercept("GET", stream.replace("surah=1", "surah=115")).getStatusCode());
        assertEquals(400, host.intercept("GET", stream.replace("yasser-al-dosari", "x")).getStatusCode());
    }

    @Test public void bridgeAnswersEachCommandWithAnIdAndAnAction() throws Exception {
        WebViewHost host = new WebViewHost();
        // An unknown action with an id is answered ok false.
        assertEquals(List.of("{\"id\":9,\"ok\":false}"), host.bridge("{\"id\":9,\"action\":\"x\"}"));
        // A command without an id gets no reply.
        assertEquals(List.of(), host.bridge("{\"action\":\"video-cancel\"}"));
        // A video-begin lacking its mode, name and size gets no reply at all.
        assertEquals(List.of(), host.bridge("{\"id\":9,\"action\":\"video-begin\"}"));
        // Text that is not JSON is dropped without a reply.
        assertEquals(List.of(), host.bridge("not json"));
    }

    private static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    /** Robolectric's active network lacks the internet capability unless it is given. */
    private static void online() {
        // Adds the internet capability to the active network, without which the activity treats
        // the device as offline.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity()).setNetworkCapabilities(
                connectivity().getActiveNetwork(), capabilities);
    }

    private static WebResourceError error(int code) {
        return new WebResourceError() {
            // Only the error code matters to the client; the description is fixed text.
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "error"; }
        };
    }

    /** A permission request from the site, as WebView hands it to the chrome client. */
    private static final class Request extends PermissionRequest {
        private final String[] resources;
        /**
         * Set by grant and deny so the tests can read which way the request was answered.
         */
        String[] granted;
        boolean denied;

        Request(String... resources) { this.resources = resources; }
        /**
         * The origin is fixed at the site's root for every request.
         */
        @Override public Uri getOrigin() { return Uri.parse("https://app-site.example/"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
}
