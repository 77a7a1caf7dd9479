/*
 * Hosts the app's web UI in one WebView tied to a single https origin, and serves bundled copies
 * from the "offline" asset folder when there is no internet, when a main-frame page load has
 * failed, or when the path is under /android-app/. Every request passes through resource(), which
 * also hands audio paths to OfflineAudio. Pages send JSON commands back through a web message
 * listener; these drive MessageCheckJob notifications and VideoExport, and each command is
 * answered with an id/ok reply. Notification and microphone permission prompts are held in fields
 * while the system dialog is open and finished in the launcher callbacks, so only one of each can
 * be pending at a time.
 */
package com.quabevel.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AndroidX Activity {@link ComponentActivity} tabanlı offline asset origin
 * host.
 */
public final class OfflineActivity extends ComponentActivity {
    /**
     * Compared against the encoded authority, so a URL with an explicit port or user info does not
     * count as the site.
     */
    static final String HOST = "app-site.example";
    static final String ORIGIN = "https://" + HOST;
    /**
     * Content-Security-Policy attached only to page responses served from assets, never to
     * scripts, styles or other files.
     */
    private static final String POLICY =
            "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; "
                    + "connect-src 'self'; img-src 'self' data:; font-src 'self'; "
                    + "media-src 'self' blob:; frame-src 'self'; frame-ancestors 'self'; "
                    + "base-uri 'none'; form-action 'self'";
    /**
     * Exact paths, with no trailing slash, that count as HTML pages. They decide which main-frame
     * failures fall back to saved copies, which responses get policy headers, and which are
     * labelled text/html. "/" and "/ayetler" map to index.html; the rest are opened as asset files
     * named exactly like the path.
     */
    private static final Set<String> PAGES = new HashSet<>(Arrays.asList(
            "/", "/ayetler", "/anasayfa", "/gunluk-okuma", "/notlar",
            "/video-olustur", "/kesfet", "/arkadaslar"));
    /**
     * Finishes a notification-enable request that handleBridgeMessage deferred. The proxy is
     * cleared before replying so a new enable can be queued. The job is enabled only if the user
     * granted the permission; otherwise the page gets ok false for the saved id.
     */
    private final ActivityResultLauncher<String> notificationPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), allowed -> {
                JavaScriptReplyProxy reply = this.notificationReply;
                notificationReply = null;
                if (reply != null) {
                    bridgeReply(reply, this.notificationRequest,
                            allowed && MessageCheckJob.enable(this, this.notificationOwner));
                }
                notificationOwner = null;
            });
    /**
     * Finishes the microphone request parked by onPermissionRequest. mayUseMicrophone is checked
     * again because the page may have navigated while the dialog was open. A cleared field means
     * the request was cancelled, so the result is ignored.
     */
    private final ActivityResultLauncher<String> microphonePermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), allowed -> {
                PermissionRequest request = this.pendingMicrophone;
                pendingMicrophone = null;
                if (request == null) {
                    return;
                }
                if (allowed && mayUseMicrophone(request)) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                } else {
                    request.deny();
                }
            });
    private WebView web;
    private OfflineAudio audio;
    private VideoExport video;
    private ConnectivityManager connectivity;
    /**
     * Written on the UI thread by the error callbacks and read by resource() on WebView's request
     * thread. Once set it stays set for the activity's life, so later site requests are served
     * from assets.
     */
    private volatile boolean fallbackPage;
    private String notificationOwner;
    /**
     * A non-null value means a notification permission dialog is in progress; notificationRequest
     * and notificationOwner belong to it.
     */
    private JavaScriptReplyProxy notificationReply;
    private int notificationRequest;
    private PermissionRequest pendingMicrophone;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        audio = new OfflineAudio(this);
        video = new VideoExport(this);
        connectivity = getSystemService(ConnectivityManager.class);
        // Runs before the WebView is created, so export state is restored even if the activity
        // then finishes.
        video.restoreState(saved);
        // The constructor throws when no usable system WebView exists; the activity then shows a
        // toast and closes instead of crashing, leaving web null.
        try {
            web = new WebView(this);
        } catch (RuntimeException exception) {
            Toast.makeText(this, "Android System WebView etkin olmalı.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUserAgentString(settings.getUserAgentString() + " QuabeVelAndroid/1.3.5");
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptThirdPartyCookies(web, false);
        // The bridge is injected only into frames from ORIGIN. Without WEB_MESSAGE_LISTENER
        // support the page has no bridge, and no notification or video commands reach this class.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(web, "QuabeVelAndroid",
                    Collections.singleton(ORIGIN), (view, message, sourceUri, mainFrame, reply) -> {
                        // Messages from subframes or other origins are dropped without a reply.
                        if (mainFrame && isSite(sourceUri) && message.getData() != null) {
                            handleBridgeMessage(message.getData(), reply);
                        }
                    });
        }
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                // Only one microphone request may be pending. A second one that arrives while the
                // dialog is open is denied and does not replace the first.
                if (mayUseMicrophone(request) && pendingMicrophone == null) {
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    } else {
                        pendingMicrophone = request;
                        microphonePermission.launch(Manifest.permission.RECORD_AUDIO);
                    }
                } else {
                    request.deny();
                }
            }
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                // Dropping the withdrawn request makes the later permission result a no-op.
                if (pendingMicrophone == request) {
                    pendingMicrophone = null;
                }
            }
        });
        web.setWebViewClient(new WebViewClient() {
            // Site URLs load in place, and no other URL ever loads in this WebView. Only
            // user-tapped https main-frame links go to an external app; script redirects, subframe
            // navigations and non-https schemes are blocked without notice.
            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                Uri target = request.getUrl();
                if (isSite(target)) {
                    return false;
                }
                if (request.isForMainFrame() && request.hasGesture()
                        && "https".equals(target.getScheme())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, target));
                    } catch (ActivityNotFoundException exception) {
                        Toast.makeText(
                                OfflineActivity.this,
                                "Bağlantıyı açacak tarayıcı bulunamadı.",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
                return true;
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                                   WebResourceError error) {
                // A failed TLS handshake does not trigger the saved-page fallback; other load
                // errors do.
                if (error.getErrorCode() != WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
                    showSavedPage(request);
                }
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                      WebResourceResponse response) {
                // Only 5xx responses fall back; 4xx pages are shown as the server sent them.
                if (response.getStatusCode() >= 500) {
                    showSavedPage(request);
                }
            }
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // WebView calls this on a background thread, not the UI thread.
                return resource(request);
            }
        });
        // Pads the WebView by the system bar insets so content stays clear of the status and
        // navigation bars; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(web, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        setContentView(web);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Back walks the WebView history first and closes the activity only at the first
                // entry.
                if (web.canGoBack()) {
                    web.goBack();
                } else {
                    finish();
                }
            }
        });
        // restoreState returns null when the bundle has no WebView state. A fresh start page then
        // loads: /arkadaslar if the launching intent carried messages=true, otherwise "/".
        if (saved == null || web.restoreState(saved) == null) {
            web.loadUrl(ORIGIN + (getIntent().getBooleanExtra("messages", false)
                    ? "/arkadaslar" : "/"));
        }
    }

    /**
     * All of these must hold: the requesting origin is the site, the current top-level URL is the
     * site with path "/" or "/ayetler", and the request asks for audio capture alone. A request
     * for audio plus video fails the Arrays.equals check. With no WebView or URL, Uri.EMPTY has no
     * scheme, so the result is false.
     */
    private boolean mayUseMicrophone(PermissionRequest request) {
        Uri app = web == null || web.getUrl() == null ? Uri.EMPTY : Uri.parse(web.getUrl());
        return isSite(request.getOrigin()) && isSite(app)
                && ("/".equals(app.getPath()) || "/ayetler".equals(app.getPath()))
                && Arrays.equals(request.getResources(),
                new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
    }

    /**
     * Checks only that the active network advertises internet capability, not that the site can be
     * reached. A missing ConnectivityManager counts as offline.
     */
    private boolean hasInternet() {
        if (connectivity == null) {
            return false;
        }
        Network active = connectivity.getActiveNetwork();
        if (active == null) {
            return false;
        }
        NetworkCapabilities caps = connectivity.getNetworkCapabilities(active);
        return caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Reloads the failed URL once with fallbackPage set, so resource() now answers it from assets.
     * This applies only to main-frame site URLs whose path is in PAGES. The flag stops any later
     * error from reloading again.
     */
    private void showSavedPage(WebResourceRequest request) {
        Uri target = request.getUrl();
        if (web != null && request.isForMainFrame() && isSite(target)
                && PAGES.contains(target.getPath()) && !fallbackPage) {
            fallbackPage = true;
            web.loadUrl(target.toString());
        }
    }

    /**
     * Expects JSON with an integer id, a string action and an optional owner (empty when absent).
     * A missing id or action, or any parse error, drops the message without a reply; every other
     * path replies exactly once with the same id.
     */
    private void handleBridgeMessage(String value, JavaScriptReplyProxy reply) {
        try {
            JSONObject message = new JSONObject(value);
            int id = message.getInt("id");
            String owner = message.optString("owner");
            String action = message.getString("action");
            boolean ok;
            switch (action) {
                case "notification-status":
                    ok = MessageCheckJob.enabled(this, owner);
                    break;
                case "notification-observe":
                    MessageCheckJob.observe(this, owner, message.optString("latest"));
                    ok = true;
                    break;
                case "notification-disable":
                    ok = MessageCheckJob.disable(this, owner);
                    break;
                case "notification-enable":
                    // Deferral happens only on Android 13+ when the permission is missing, the
                    // owner is valid and no other enable is pending. In every other case,
                    // including when one is already pending, enable is tried at once and its
                    // result returned.
                    if (MessageCheckJob.validOwner(owner) && notificationReply == null
                            && Build.VERSION.SDK_INT >= 33
                            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                        notificationReply = reply;
                        notificationRequest = id;
                        notificationOwner = owner;
                        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
                        // No reply is sent here; the launcher callback replies for this id later.
                        return;
                    }
                    ok = MessageCheckJob.enable(this, owner);
                    break;
                case "video-begin":
                    // A missing mode, name or size throws JSONException, so the message is dropped
                    // without a reply.
                    ok = video.begin(
                            message.getString("mode"),
                            message.getString("name"),
                            message.getLong("size")
                    );
                    break;
                case "video-append":
                    ok = video.append(message.getString("chunk"));
                    break;
                case "video-finish":
                    ok = video.finish();
                    break;
                case "video-cancel":
                    video.cancel();
                    ok = true;
                    break;
                default:
                    ok = false;
            }
            bridgeReply(reply, id, ok);
        } catch (JSONException ignored) {
        }
    }

    private static void bridgeReply(JavaScriptReplyProxy reply, int id, boolean ok) {
        // id is an int and ok a boolean, so the concatenated text is always valid JSON, e.g.
        // {"id":7,"ok":true}.
        reply.postMessage("{\"id\":" + id + ",\"ok\":" + ok + "}");
    }

    /**
     * Returning null lets WebView fetch from the network. The checks run in this order: non-site
     * URLs and malformed paths go to the network; audio paths always go to OfflineAudio, even when
     * online; other paths use the network when online unless they are under /android-app/ or the
     * fallback is active; only GET is served from assets.
     */
    private WebResourceResponse resource(WebResourceRequest request) {
        Uri target = request.getUrl();
        if (!isSite(target)) {
            return null;
        }
        String path = target.getPath();
        // Allows only letters, digits, underscore, dot, slash and hyphen, and rejects "..", so the
        // asset lookup stays inside offline/. For example "/css/app.css" passes, while a decoded
        // space or "%" fails.
        if (path == null || !path.matches("/[A-Za-z0-9_./-]*") || path.contains("..")) {
            return null;
        }
        boolean bridge = path.startsWith("/android-app/");
        if ("/api/ayetler/audio/stream".equals(path) || path.startsWith("/api/cevrimdisi-ses/")) {
            return audio.respond(request);
        }
        if (!bridge && hasInternet() && !fallbackPage) {
            return null;
        }
        if (!"GET".equals(request.getMethod())) {
            return null;
        }
        // Computed before "/" and "/ayetler" are remapped to /index.html, so the requested path
        // still decides headers and mime type.
        boolean page = PAGES.contains(path);
        if ("/".equals(path) || "/ayetler".equals(path)) {
            path = "/index.html";
        }
        try {
            // Opens e.g. offline/index.html or offline/notlar. The stream is handed to WebView,
            // which reads it.
            InputStream input = getAssets().open("offline" + path, AssetManager.ACCESS_STREAMING);
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Cache-Control", "no-store");
            if (page) {
                headers.put("Content-Security-Policy", POLICY);
                headers.put("Permissions-Policy", "camera=(), geolocation=(), microphone=(self)");
            }
            // Every asset is served with status 200 and a UTF-8 charset, including binary files.
            return new WebResourceResponse(mime(path, page), "UTF-8", 200, "OK", headers, input);
        } catch (IOException exception) {
            // A missing /android-app/ file gets a 404 body so the page sees a clear failure; any
            // other missing file returns null and is loaded from the network.
            return bridge ? bytes("text/plain", 404, "Kaynak bulunamadı.") : null;
        }
    }

    private static boolean isSite(Uri uri) {
        // A null scheme or authority compares false rather than throwing.
        return "https".equals(uri.getScheme()) && HOST.equals(uri.getEncodedAuthority());
    }

    /**
     * Page paths are always HTML whatever their name. Other types follow the extension, and any
     * extension not listed, such as .js, gets the final text/javascript.
     */
    private static String mime(String path, boolean page) {
        if (page) return "text/html";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".ttf")) return "font/ttf";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".mp3")) return "audio/mpeg";
        if (path.endsWith(".jpg")) return "image/jpeg";
        if (path.endsWith(".vtt")) return "text/vtt";
        return "text/javascript";
    }

    /**
     * Builds an in-memory response that is never cached. The reason phrase is "OK" only for 200
     * and "Unavailable" for any other status, including 404.
     */
    static WebResourceResponse bytes(String mime, int status, String text) {
        return new WebResourceResponse(mime, "UTF-8", status,
                status == 200 ? "OK" : "Unavailable",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // web is null when creation failed; video state is saved either way.
        if (web != null) web.saveState(outState);
        video.saveState(outState);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Forwards every result to VideoExport, which takes what it needs by request code.
        video.onActivityResult(request, result, data);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent with messages=true navigates; any other new intent keeps the current
        // page.
        if (web != null && intent.getBooleanExtra("messages", false)) {
            web.loadUrl(ORIGIN + "/arkadaslar");
        }
    }

    @Override protected void onDestroy() {
        // Denies a request still waiting on the dialog so WebView does not keep it open.
        if (pendingMicrophone != null) {
            pendingMicrophone.deny();
            pendingMicrophone = null;
        }
        if (web != null) {
            // Detaches the WebView from its parent before destroy(), then clears the field so any
            // later callbacks see null.
            if (web.getParent() instanceof ViewGroup) {
                ((ViewGroup) web.getParent()).removeView(web);
            }
            web.destroy();
            web = null;
        }
        video.cancel();
        super.onDestroy();
    }
}
