/*
 * Drives the message-check job end to end. A notification-enable bridge command is answered only
 * after the POST_NOTIFICATIONS grant, and it schedules periodic job 4107 every 15 minutes. Each
 * runJob then starts MessageCheckJob against a local HTTPS server whose session and message lines
 * the test rewrites in a temporary file. The cookie decides which session the job presents, so
 * only a changed newest message seen under the owner's session posts notification 4107.
 * notification-disable removes both the pending job and the notification.
 */
package com.quabevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/** Job 8 against the service API's stand-in, which knows two signed-in users. */
@RunWith(RobolectricTestRunner.class)
public class MessageCheckJobTest {
    /**
     * User id sent in every bridge command and mapped to the owner session in the data file.
     */
    private static final String OWNER = "u-0b6f5a52-2f4e-4a43-9c1e-5d0c2a7e9f10";
    /**
     * Message ids. The data file lists them newest first, and each rewrite puts a new id in front
     * of the previous newest.
     */
    private static final String FIRST = "1f0e4c6a-8d3b-4f2e-a1c9-7b5d3e2f1a00";
    private static final String SECOND = "2a9c7e5b-3d1f-4e6a-b8c2-9f7d5e3c1b22";
    private static final String THIRD = "3b8d6f4c-2e0a-4f5b-c9d3-0a8e6f4d2c33";
    private Path data;
    private HttpsServer service;

    // Started within each test, once Robolectric has installed its security provider.
    @Before public void startService() throws Exception {
        // Read by the server on each request, so rewriting it between runs changes what the job
        // sees.
        data = Files.createTempFile("service", ".txt");
        service = StandInServer.start(Files.createTempDirectory("recordings"), data);
    }

    @After public void stopService() {
        service.stop(0);
    }

    @Test public void enabledOwnerIsNotifiedOfEachNewNewestMessage() throws Exception {
        WebViewHost host = new WebViewHost();
        // The proxy keeps this list, so the reply for id 1 is added to it later, when the
        // permission result arrives.
        List<String> enabled = host.bridge(command(1, "notification-enable"));
        assertEquals(List.of(), enabled);
        ShadowActivity.PermissionsRequest prompt = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, prompt.requestedPermissions[0]);
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Delivers the grant as the system would, which lets the activity finish the pending
        // enable command.
        host.activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("{\"id\":1,\"ok\":true}"), enabled);
        assertEquals(List.of("{\"id\":2,\"ok\":true}"), host.bridge(command(2, "notification-status")));
        JobScheduler scheduler = host.activity.getSystemService(JobScheduler.class);
        // 4107 is both the job id and, below, the notification id.
        JobInfo job = scheduler.getPendingJob(4107);
        assertEquals(TimeUnit.MINUTES.toMillis(15), job.getIntervalMillis());

        // The cookie's sid picks which session line, and so which user, the job's request belongs
        // to.
        CookieManager.getInstance().setCookie("https://service.example/", "sid=owner-session");
        // The second session belongs to another user; the messages line gives the owner's message
        // ids, newest first.
        Files.writeString(data, "session sid=owner-session " + OWNER + "\n"
                + "session sid=other-session u-99999999-9999-4999-9999-999999999999\n"
                + "messages " + OWNER + " " + FIRST + "\n");
        runJob(host);
        NotificationManager notifications = host.activity.getSystemService(NotificationManager.class);
        // The first run finds FIRST as newest yet posts nothing, so a notice needs a newest
        // message that differs from an earlier run.
        assertEquals(0, shadowOf(notifications).size());

        // Puts SECOND before FIRST, making it the newest.
        Files.writeString(data, Files.readString(data).replace(FIRST, SECOND + " " + FIRST));
        runJob(host);
        Notification notice = shadowOf(notifications).getNotification(4107);
        assertEquals("notification_icon", host.activity.getResources()
                .getResourceEntryName(notice.getSmallIcon().getResId()));
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(OfflineActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("messages", false));
        runJob(host);
        // A repeat run with the same newest message still leaves one notification.
        assertEquals(1, shadowOf(notifications).size());

        notifications.cancelAll();
        CookieManager.getInstance().setCookie("https://service.example/", "sid=other-session");
        Files.writeString(data, Files.readString(data).replace(SECOND, THIRD + " " + SECOND));
        // THIRD is now newest, but under the other user's session no notice is posted.
        runJob(host);
        assertEquals(0, shadowOf(notifications).size());

        CookieManager.getInstance().setCookie("https://service.example/", "sid=owner-session");
        // Back under the owner's session THIRD is still new, so the other-session run did not use
        // it up.
        runJob(host);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(List.of("{\"id\":2,\"ok\":true}"), host.bridge(command(2, "notification-disable")));
        assertNull(scheduler.getPendingJob(4107));
        assertEquals(0, shadowOf(notifications).size());
        // The same id 2 is reused; status now reports false because the job is gone.
        assertEquals(List.of("{\"id\":2,\"ok\":false}"), host.bridge(command(2, "notification-status")));
    }

    private static String command(int id, String action) {
        // Builds a bridge command as JSON text; id and action are inserted without escaping, which
        // works for the plain values used here.
        return "{\"id\":" + id + ",\"action\":\"" + action + "\",\"owner\":\"" + OWNER + "\"}";
    }

    /** One run of the job as JobScheduler starts it, until it reports itself finished. */
    private static void runJob(WebViewHost host) throws InterruptedException {
        MessageCheckJob job = Robolectric.buildService(MessageCheckJob.class).create().get();
        // Only the job id 4107 is filled in; the other fields stay null, zero or false.
        JobParameters parameters = new JobParameters(null, null, 4107, null, null, null, 0,
                false, false, false, null, null, null);
        // True means the job goes on working on another thread, so await runs the main looper
        // until jobFinished has been called.
        assertTrue(job.onStartJob(parameters));
        WebViewHost.await(() -> shadowOf(job).getIsJobFinished());
        // A finished run must not ask JobScheduler to retry it.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
    }
}
