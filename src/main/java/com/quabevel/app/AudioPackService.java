/*
 * Runs a download of one reader's full surah audio pack as a foreground service and reports its
 * state as JSON. Callers use start, cancel and status, which share the static active run and the
 * last recorded result under the class lock. start records the run and launches the service;
 * onStartCommand takes that run, shows a progress notification and starts a worker thread that
 * calls OfflineAudio.downloadPack. The worker posts progress and its result back to the main
 * thread, where the service stops itself and recordResult moves the run into lastReader, lastPhase
 * and lastError.
 */
package com.quabevel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioPackService extends Service {
    private static final int NOTIFICATION = 4108;
    private static final String CHANNEL = "quabevel-audio-downloads";
    private static final String STOP = "com.quabevel.app.STOP_AUDIO_PACK";
    /**
     * Only one pack downloads at a time: active is the run waiting for or owned by the service,
     * and it is null when nothing runs.
     */
    private static Run active;
    /**
     * Result of the last finished run, shown by status only for that same reader.
     */
    private static String lastReader, lastPhase = "idle", lastError = "";
    private Run run;
    private Thread worker;

    private static final class Run {
        final String reader;
        /**
         * Volatile because it is set from the main thread or callers and read by the worker's stop
         * check.
         */
        volatile boolean stopping;
        /**
         * Replaced whole by the worker on each progress callback and read by status and the
         * notification.
         */
        volatile OfflineAudio.PackProgress progress;

        Run(String reader, OfflineAudio.PackProgress progress) {
            this.reader = reader;
            this.progress = progress;
        }
    }

    static synchronized void start(Context context, String reader,
            OfflineAudio.PackProgress progress) {
        // A pack is complete once all 114 surahs are downloaded.
        if (active != null || progress.completed == OfflineAudio.TOTAL_SURAHS) return;
        // active is set before the service starts so that onStartCommand can pick it up.
        active = new Run(reader, progress);
        try {
            ContextCompat.startForegroundService(context,
                    new Intent(context, AudioPackService.class));
        } catch (RuntimeException error) {
            Log.w("QuabeVelAudio", "Paket hizmeti başlatılamadı", error);
            // Clears active and stores the failure, so status shows it and a later start can try
            // again.
            recordResult(active, "failed", "İndirme hizmeti başlatılamadı.");
        }
    }

    static synchronized void cancel(String reader) {
        // Only sets a flag; the worker sees it through the stop check given to downloadPack and
        // ends the run as paused.
        if (active != null && active.reader.equals(reader)) active.stopping = true;
    }

    static synchronized String status(String reader,
            OfflineAudio.PackProgress progress) {
        String activeReader = active == null ? "" : active.reader;
        String phase = "idle"; String error = "";
        // A running download for this reader takes precedence and its live progress replaces the
        // stored progress that was passed in.
        if (activeReader.equals(reader)) {
            phase = active.stopping ? "stopping" : "downloading";
            progress = active.progress;
        } else if (progress.completed == OfflineAudio.TOTAL_SURAHS) {
            phase = "complete";
        } else if (reader.equals(lastReader) &&
                !"complete".equals(lastPhase)) {
            phase = lastPhase; error = lastError;
        }
        try {
            return new JSONObject()
                .put("activeReader", activeReader)
                .put("phase", phase)
                .put("downloaded", progress.completed)
                .put("total", OfflineAudio.TOTAL_SURAHS)
                .put("downloadedBytes", progress.bytes)
                .put("totalBytes", progress.totalBytes)
                .put("percent", progress.percentThousandths() / 1000.0)
                .put("error", error)
                .toString();
        } catch (JSONException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static synchronized void recordResult(Run completed,
            String phase, String error) {
        // A stale or already recorded run cannot overwrite the result of a newer one or clear its
        // active slot.
        if (completed != active || completed == null) return;
        lastReader = completed.reader; lastPhase = phase; lastError = error;
        active = null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int start) {
        // The notification's Durdur action arrives here; without a run the service has nothing to
        // do and stops.
        if (intent != null && STOP.equals(intent.getAction())) {
            if (run == null) stopSelf();
            else run.stopping = true;
            return START_NOT_STICKY;
        }
        // Repeated start commands while a run is in progress are ignored.
        if (run != null) return START_NOT_STICKY;
        // Read under the class lock because start and recordResult change active while holding it.
        synchronized (AudioPackService.class) { run = active; }
        if (run == null) { stopSelf(); return START_NOT_STICKY; }
        NotificationManager manager =
                getSystemService(NotificationManager.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(new NotificationChannel(
                        CHANNEL, "Sure sesi indirmeleri",
                        NotificationManager.IMPORTANCE_LOW));
            }
            // From API 29 the data-sync foreground type is passed explicitly.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION, notice(run.progress),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION, notice(run.progress));
            }
        } catch (RuntimeException error) {
            Log.w("QuabeVelAudio", "Paket bildirimli başlatılamadı", error);
            recordResult(run, "failed", "Android indirme hizmetini başlatamadı.");
            stopSelf();
            return START_NOT_STICKY;
        }
        final Run current = run;
        final Handler handler = new Handler(getMainLooper());
        worker = new Thread(() -> {
            // If downloadPack returns false, or fails while stopping was requested, the phase
            // stays "paused" with no error.
            String phase = "paused"; String error = "";
            try {
                // One-element array so the lambda can update the time of the last notification.
                final long[] notification = {0};
                boolean complete = new OfflineAudio(this).downloadPack(
                        current.reader, () -> current.stopping, progress -> {
                            current.progress = progress;
                            long now = SystemClock.elapsedRealtime();
                            // Notification updates are limited to one per second, while progress
                            // itself is stored on every callback.
                            if (now - notification[0] < 1000L) return;
                            notification[0] = now;
                            handler.post(() -> {
                                // Dropped if the run has ended or is stopping, so a late post
                                // cannot bring back a removed notification.
                                if (run != current || current.stopping) return;
                                manager.notify(NOTIFICATION,
                                        notice(current.progress));
                            });
                        });
                if (complete) phase = "complete";
            } catch (IOException | InterruptedException |
                    RuntimeException failure) {
                if (!current.stopping) phase = "failed";
                if (!current.stopping) {
                    Log.w("QuabeVelAudio",
                            "Sure paketi indirilemedi: " + current.reader,
                            failure);
                    error = failure.getMessage() == null ?
                            "Ses indirilemedi." : failure.getMessage();
                }
            }
            final String finalPhase = phase;
            final String finalError = error;
            // Finishing on the main thread keeps every change to run on one thread. run is cleared
            // in the same message, so the onDestroy caused by stopSelf finds no run and does not
            // overwrite this result with "paused".
            handler.post(() -> {
                if (run != current) return;
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                recordResult(current, finalPhase, finalError);
                run = null;
            });
        }, "Bir Ayet toplu ses indirme");
        worker.start();
        return START_NOT_STICKY;
    }

    private Notification notice(OfflineAudio.PackProgress progress) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ?
                new Notification.Builder(this, CHANNEL) :
                new Notification.Builder(this);
        // The doubled percent sign prints a literal one before the number; for example 12345
        // thousandths, 250000000 bytes and 3000000000 total bytes give "%12.345 · 250.0 MB / 3.00
        // GB".
        String percent = String.format(Locale.ROOT, "%%%.3f · %.1f MB / %.2f GB",
                progress.percentThousandths() / 1000.0,
                progress.bytes / 1e6, progress.totalBytes / 1e9);
        // Sends the STOP action back to onStartCommand.
        PendingIntent stop = PendingIntent.getService(this, NOTIFICATION,
                new Intent(this, AudioPackService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION,
                new Intent(this, OfflineActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        return builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Bir Ayet · Sure sesleri indiriliyor")
                .setContentText(percent)
                .setProgress(OfflineAudio.FULL_PERCENT_THOUSANDTHS,
                        progress.percentThousandths(), false)
                .setOngoing(true).setOnlyAlertOnce(true)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "Durdur",
                        stop).build()).build();
    }

    @Override public void onTimeout(int id, int reason) {
        // onDestroy then marks the run paused and interrupts the worker.
        stopSelf();
    }

    @Override public void onDestroy() {
        // Reached when the service is destroyed before the worker has finished. The run is flagged
        // and interrupted and recorded as paused, and the worker's final post then returns because
        // run no longer matches.
        if (run != null) {
            run.stopping = true;
            if (worker != null) worker.interrupt();
            recordResult(run, "paused", "");
            run = null;
        }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
