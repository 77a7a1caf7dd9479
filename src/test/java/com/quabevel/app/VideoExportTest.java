/*
 * Tests video export through the bridge's video-begin, video-append and video-finish commands,
 * which build a file from base64 chunks up to a declared size. In share mode the finished file is
 * offered through a chooser as a content URI under the app's video authority. In save mode a
 * create-document picker opens, and the pending save outlives activity recreation. The picker's
 * result then has the bytes copied into the chosen document and a toast shown.
 */
package com.quabevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoExportTest {
    private static final String CHUNK = "AAECAwQ="; // the bytes 0, 1, 2, 3, 4

    @Test public void shareHandsTheVideoToAChooserThroughTheFileProvider() throws Exception {
        WebViewHost host = new WebViewHost();
        upload(host, "share", "bir-ayet-1-2-3.mp4");
        // The chooser wraps the ACTION_SEND intent as its EXTRA_INTENT.
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        Uri video = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", video.getScheme());
        assertEquals("com.quabevel.app.videos", video.getAuthority());
        // Reading the shared URI through the content resolver must give back the five uploaded
        // bytes.
        try (InputStream shared = host.activity.getContentResolver().openInputStream(video)) {
            assertArrayEquals(new byte[]{0, 1, 2, 3, 4}, shared.readAllBytes());
        }
    }

    @Test public void aPendingSaveSurvivesRecreationAndIsCopiedIntoTheChosenDocument()
            throws Exception {
        WebViewHost host = new WebViewHost();
        upload(host, "save", "bir-ayet-1-2-3.webm");
        ShadowActivity.IntentForResult picker =
                shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // The suggested document name is the upload's name.
        assertEquals("bir-ayet-1-2-3.webm", picker.intent.getStringExtra(Intent.EXTRA_TITLE));

        // The activity is rebuilt before the result arrives, so the new instance must still hold
        // the pending save.
        host.recreate();
        File chosen = new File(host.activity.getFilesDir(), "chosen.webm");
        shadowOf(host.activity).callOnActivityResult(picker.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(chosen)));
        // The copy finishes off the main thread and posts its toast, so the test waits for it.
        WebViewHost.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Video kaydedildi.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4}, Files.readAllBytes(chosen.toPath()));
    }

    @Test public void uploadsKeepToTheirNameAndDeclaredSize() throws Exception {
        WebViewHost host = new WebViewHost();
        // A name with a dot-dot segment is rejected.
        assertEquals(List.of("{\"id\":1,\"ok\":false}"), host.bridge(
                "{\"id\":1,\"action\":\"video-begin\",\"mode\":\"save\",\"name\":\"../x.mp4\",\"size\":5}"));
        assertEquals(List.of("{\"id\":2,\"ok\":true}"), host.bridge(
                "{\"id\":2,\"action\":\"video-begin\",\"mode\":\"save\",\"name\":\"bir-ayet-1-2-3.mp4\",\"size\":6}"));
        // A second begin is rejected while the first upload is still open.
        assertEquals(List.of("{\"id\":3,\"ok\":false}"), host.bridge(
                "{\"id\":3,\"action\":\"video-begin\",\"mode\":\"share\",\"name\":\"bir-ayet-1-2-3.mp4\",\"size\":6}"));
        // Five bytes fit within the declared size of 6.
        assertEquals(List.of("{\"id\":4,\"ok\":true}"),
                host.bridge("{\"id\":4,\"action\":\"video-append\",\"chunk\":\"" + CHUNK + "\"}"));
        // Another five would reach 10 bytes, over the declared 6, so the append is refused.
        assertEquals(List.of("{\"id\":5,\"ok\":false}"),
                host.bridge("{\"id\":5,\"action\":\"video-append\",\"chunk\":\"" + CHUNK + "\"}"));
        // Finishing with 5 of the declared 6 bytes fails.
        assertEquals(List.of("{\"id\":6,\"ok\":false}"), host.bridge("{\"id\":6,\"action\":\"video-finish\"}"));
        assertEquals(List.of("{\"id\":7,\"ok\":true}"), host.bridge("{\"id\":7,\"action\":\"video-cancel\"}"));
        // Cancel ends the upload without opening the picker.
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }

    private static void upload(WebViewHost host, String mode, String name) throws Exception {
        // The declared size is 5, matching the single chunk, so one append completes the upload.
        assertEquals(List.of("{\"id\":1,\"ok\":true}"), host.bridge("{\"id\":1,\"action\":\"video-begin\","
                + "\"mode\":\"" + mode + "\",\"name\":\"" + name + "\",\"size\":5}"));
        assertEquals(List.of("{\"id\":2,\"ok\":true}"),
                host.bridge("{\"id\":2,\"action\":\"video-append\",\"chunk\":\"" + CHUNK + "\"}"));
        assertEquals(List.of("{\"id\":3,\"ok\":true}"), host.bridge("{\"id\":3,\"action\":\"video-finish\"}"));
    }
}
