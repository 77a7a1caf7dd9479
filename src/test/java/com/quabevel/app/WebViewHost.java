package com.quabevel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the WebView's part for OfflineActivity as Robolectric starts it: Robolectric's WebView
 * loads no page and calls none of the clients, and it has no web message listener.
 */
final class WebViewHost {
    final ActivityController<OfflineActivity> controller;
    OfflineActivity activity;
    WebView web;

    WebViewHost(Intent intent) {
        controller = Robolectric.buildActivity(OfflineActivity.class, intent).setup();
        attach();
    }

    WebViewHost() {
        this(launcher());
    }

    /** What Android launches: the manifest's MAIN/LAUNCHER entry. */
    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quabevel.app");
    }

    void recreate() {
        controller.recreate();
        attach();
    }

    private void attach() {
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        web = (WebView) content.getChildAt(0);
    }

    /** A request as WebView builds it; headers come as name, value pairs. */
    static WebResourceRequest request(String method, String url, boolean mainFrame,
            boolean gesture, String... headers) {
        Map<String, String> map = new HashMap<>();
        for (int index = 0; index < headers.length; index += 2)
            map.put(headers[index], headers[index + 1]);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return map; }
        };
    }

    WebResourceResponse intercept(String method, String url, String... headers) {
        return shadowOf(web).getWebViewClient()
                .shouldInterceptRequest(web, request(method, url, false, false, headers));
    }

    /** Hands one message to the bridge and returns the replies posted so far. */
    List<String> bridge(String message) throws Exception {
        List<String> replies = new ArrayList<>();
        Method handle = OfflineActivity.class.getDeclaredMethod(
                "handleBridgeMessage", String.class, JavaScriptReplyProxy.class);
        handle.setAccessible(true);
        handle.invoke(activity, message, new JavaScriptReplyProxy() {
            @Override public void postMessage(String reply) { replies.add(reply); }
        });
        return replies;
    }

    static String body(WebResourceResponse response) throws IOException {
        try (InputStream input = response.getData()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
