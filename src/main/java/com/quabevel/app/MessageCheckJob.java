/*
 * Checks the signed-in account for new messages every fifteen minutes in a scheduled job and posts
 * a single notification when the newest message id changes. enable and disable tie the job to one
 * owner id kept in private preferences, and enabled gates every step on that owner and on
 * notification permission. Each job run reads the WebView session cookie, confirms through the
 * session endpoint that the same owner is signed in, then fetches the message list and hands the
 * first id to observe. observe keeps the last seen id as a baseline and notifies only when a
 * different id appears after that baseline exists.
 */
package com.quabevel.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageCheckJob extends JobService {
    private static final int JOB = 4107;
    private static final String CHANNEL = "quabevel-messages";
    /**
     * The job being worked on, cleared by onStopJob so that a late worker neither observes nor
     * calls jobFinished for a stopped job.
     */
    private volatile JobParameters active;

    private static SharedPreferences preferences(Context context) {
        // Preferences hold "owner" and "last", the most recently seen message id.
        return context.getSharedPreferences(CHANNEL, MODE_PRIVATE);
    }

    static boolean enabled(Context context, String owner) {
        return validOwner(owner) && owner.equals(
                preferences(context).getString("owner", null)) &&
                permitted(context);
    }

    static boolean validOwner(String owner) {
        // Requires "u-" followed by exactly 36 hex digits or hyphens, as in the usual UUID layout.
        return owner != null && owner.matches("u-[0-9a-f-]{36}");
    }

    static boolean permitted(Context context) {
        NotificationManager notifications =
                context.getSystemService(NotificationManager.class);
        // The runtime notification permission exists only from API 33; before that only the
        // app-level notification switch is checked.
        return (Build.VERSION.SDK_INT < 33 ||
                context.checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED) &&
                notifications != null && notifications.areNotificationsEnabled();
    }

    static boolean enable(Context context, String owner) {
        if (!validOwner(owner) || !permitted(context)) return false;
        JobScheduler scheduler =
                context.getSystemService(JobScheduler.class);
        JobInfo job = new JobInfo.Builder(JOB,
                new ComponentName(context, MessageCheckJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.MINUTES.toMillis(15)).build();
        if (scheduler == null || scheduler.schedule(job) !=
                JobScheduler.RESULT_SUCCESS) return false;
        // Written only after scheduling succeeds; clearing drops the old "last", so the first
        // check after enabling only sets a new baseline.
        preferences(context).edit().clear().putString("owner", owner).apply();
        return true;
    }

    static boolean disable(Context context, String owner) {
        if (!validOwner(owner) || !owner.equals(
                preferences(context).getString("owner", null))) return false;
        preferences(context).edit().clear().apply();
        JobScheduler scheduler =
                context.getSystemService(JobScheduler.class);
        if (scheduler != null) scheduler.cancel(JOB);
        NotificationManager notifications =
                context.getSystemService(NotificationManager.class);
        // Message notifications are posted under the JOB id, so this removes any that is still
        // showing.
        if (notifications != null) notifications.cancel(JOB);
        return true;
    }

    /**
     * Synchronized so that two checks cannot both read the same "last" value and both notify.
     */
    static synchronized void observe(Context context, String owner, String newest) {
        if (!enabled(context, owner) || newest == null ||
                (!newest.isEmpty() && !newest.matches(
                        "[0-9a-f-]{36}"))) return;
        SharedPreferences state = preferences(context);
        String previous = state.getString("last", null);
        // Once a baseline exists an empty list is ignored and the older id is kept. With no
        // baseline an empty string is stored, so a first message later still notifies: "" becomes
        // the id, and that triggers a notification.
        if (newest.equals(previous) || (previous != null && newest.isEmpty())) return;
        state.edit().putString("last", newest).apply();
        // The first observation only records a baseline.
        if (previous == null) return;
        // Not null here, since enabled already required permitted, which checks the manager.
        NotificationManager notifications =
                context.getSystemService(NotificationManager.class);
        PendingIntent open = PendingIntent.getActivity(context,
                JOB, new Intent(context, OfflineActivity.class)
                        .putExtra("messages", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder notice = Build.VERSION.SDK_INT >= 26 ?
                new Notification.Builder(context, CHANNEL) :
                new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= 26) {
            notifications.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Bir Ayet mesajları", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The fixed JOB id makes each new message replace the earlier notification instead of
        // adding another.
        notifications.notify(JOB, notice.setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("Bir Ayet").setContentText("Yeni bir mesajın var.")
                .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(open).build());
    }

    @Override public boolean onStartJob(JobParameters job) {
        active = job;
        final String owner = preferences(this).getString("owner", null);
        // Returning false tells the scheduler there is no work in progress for this run.
        if (!enabled(this, owner)) { active = null; return false; }
        new Thread(() -> {
            boolean retry = false;
            try {
                String cookie = CookieManager.getInstance().getCookie(
                        "https://service.example/");
                if (cookie != null && !cookie.isEmpty()) {
                    // The request carries the WebView session cookie, so it runs as whoever is
                    // signed in inside the app.
                    JSONObject user = request("/api/auth/session", cookie)
                            .optJSONObject("user");
                    // Skips the check when another account, or none, is signed in, so one owner
                    // never sees another account's message alert.
                    if (user != null && owner.equals(user.optString("id"))) {
                        JSONArray messages = request("/api/ayetler/social" +
                                "?notifications=1", cookie).optJSONArray("messages");
                        if (active == job && messages != null && messages.length() > 0) {
                            // The first element is taken as the newest message.
                            JSONObject newest = messages.optJSONObject(0);
                            if (newest != null) observe(this, owner, newest.optString("id"));
                        } else if (active == job && messages != null) {
                            observe(this, owner, "");
                        }
                    }
                }
            } catch (IOException | JSONException error) {
                // Network or parse failures ask the scheduler to reschedule with backoff; other
                // outcomes finish without a retry.
                retry = true;
            }
            // Only the job that is still active is finished, so nothing is reported after
            // onStopJob.
            if (active == job) {
                active = null;
                jobFinished(job, retry);
            }
        }, "Bir Ayet bildirimleri").start();
        // The work continues on the thread, which later calls jobFinished.
        return true;
    }

    @Override public boolean onStopJob(JobParameters job) {
        // Returning true asks the scheduler to run the interrupted job again.
        active = null; return true;
    }

    private JSONObject request(String path, String cookie)
            throws IOException, JSONException {
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL("https://service.example" + path).openConnection();
        // Redirects are not followed, so a 3xx reply fails the status check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
        connection.setRequestProperty("Cookie", cookie);
        try {
            // Any status other than 200 becomes an IOException and so a retry.
            if (connection.getResponseCode() != 200) throw new IOException();
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int count;
                while ((count = input.read(buffer)) != -1) {
                    // Responses larger than 64 KiB are rejected.
                    if (bytes.size() + count > 65536) throw new IOException();
                    bytes.write(buffer, 0, count);
                }
                return new JSONObject(bytes.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
}
