/*
 * Receives a video from page script as base64 chunks, writes it to a temporary file in the app
 * cache, then hands the finished file to a share chooser or a document-save picker. Script must
 * call begin, then append repeatedly, then finish, or cancel to discard; one upload is open at a
 * time, and the synchronized methods share its state. In save mode the file waits in pendingSave
 * until onActivityResult copies it to the chosen document on a background thread. saveState and
 * restoreState carry that pending file's name across activity recreation.
 */
package com.quabevel.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class VideoExport {
    private static final int SAVE_VIDEO = 901;
    /**
     * Cap of 300 MiB, which is 314,572,800 bytes, on the size that begin accepts.
     */
    private static final long MAX_BYTES = 300L * 1024L * 1024L;
    private final Activity activity;
    private final File directory;
    private File pendingSave;
    private File workingFile;
    private FileOutputStream output;
    private String mode;
    private String name;
    private long expected;
    private long bytes;

    VideoExport(Activity activity) {
        this.activity = activity;
        directory = new File(activity.getCacheDir(), "exported-videos");
    }

    @JavascriptInterface
    public synchronized boolean begin(String exportMode, String fileName, long size) {
        // A non-null output means an upload is still open, so a second begin is refused rather
        // than replacing it.
        if (output != null || size <= 0 || size > MAX_BYTES) return false;
        if (!("save".equals(exportMode) || "share".equals(exportMode)) || fileName == null || !fileName.matches("bir-ayet-[0-9]+-[0-9]+-[0-9]+\\.(mp4|webm)")) return false;
        if (!directory.isDirectory() && !directory.mkdirs()) return false;
        File[] old = directory.listFiles();
        // Any file in the directory last modified more than 86,400,000 ms (24 hours) ago is
        // removed, including abandoned pending saves.
        if (old != null) for (File file : old) if (file.lastModified() < System.currentTimeMillis() - 86_400_000L) file.delete();
        try {
            // The name is "video-" plus generated digits plus the extension, the only form
            // restoreState accepts.
            workingFile = File.createTempFile("video-", fileName.endsWith(".mp4") ? ".mp4" : ".webm", directory);
            output = new FileOutputStream(workingFile);
            mode = exportMode;
            name = fileName;
            expected = size;
            bytes = 0;
            return true;
        } catch (IOException ignored) {
            cancel();
            return false;
        }
    }

    @JavascriptInterface
    public synchronized boolean append(String encoded) {
        // 44,000 base64 characters decode to at most 33,000 bytes, which bounds each chunk.
        if (output == null || encoded == null || encoded.length() > 44_000) return false;
        try {
            byte[] data = Base64.decode(encoded, Base64.DEFAULT);
            // Example: expected 100, bytes 90, a 20-byte chunk gives 110 and is rejected before
            // writing, so the file never exceeds the declared size.
            if (data.length == 0 || bytes + data.length > expected) return false;
            output.write(data);
            bytes += data.length;
            return true;
        } catch (IllegalArgumentException | IOException ignored) {
            return false;
        }
    }

    @JavascriptInterface
    public synchronized boolean finish() {
        // A short upload is refused here but stays open; the caller must cancel before another
        // begin can succeed.
        if (output == null || bytes != expected) return false;
        try { output.close(); } catch (IOException ignored) { return false; }
        output = null;
        File file = workingFile;
        workingFile = null;
        String finishedMode = mode;
        String finishedName = name;
        // Local copies are passed because a new begin may overwrite the fields before the UI
        // thread runs deliver.
        activity.runOnUiThread(() -> deliver(file, finishedMode, finishedName));
        return true;
    }

    @JavascriptInterface
    public synchronized void cancel() {
        if (output != null) try { output.close(); } catch (IOException ignored) {}
        output = null;
        if (workingFile != null) workingFile.delete();
        workingFile = null;
    }

    private void deliver(File file, String exportMode, String fileName) {
        // The file is deleted when no live activity can take it.
        if (activity.isFinishing() || activity.isDestroyed()) { file.delete(); return; }
        boolean mpeg = fileName.endsWith(".mp4");
        String type = mpeg ? "video/mp4" : "video/webm";
        try {
        if ("share".equals(exportMode)) {
            // The authority is the package name plus ".videos", which must match a FileProvider
            // covering this cache directory.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".videos", file);
            Intent intent = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_TITLE, fileName).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, "Videoyu paylaş"));
            return;
        }
        // Only one save can wait for a result, so an earlier pending file is dropped.
        if (pendingSave != null) pendingSave.delete();
        pendingSave = file;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE, fileName);
        activity.startActivityForResult(intent, SAVE_VIDEO);
        } catch (ActivityNotFoundException ignored) {
            // pendingSave is cleared only when it holds this file, so no later result copies a
            // deleted file.
            if (file.equals(pendingSave)) pendingSave = null;
            file.delete();
            notifyResult("Video için uygun bir uygulama bulunamadı.");
        }
    }

    void onActivityResult(int request, int result, Intent data) {
        if (request != SAVE_VIDEO || pendingSave == null) return;
        File source = pendingSave;
        pendingSave = null;
        // A cancelled picker or missing target URI discards the file.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) { source.delete(); return; }
        Uri uri = data.getData();
        // The copy runs off the UI thread in 64 KiB blocks; finally deletes the source whether the
        // copy succeeds or fails.
        new Thread(() -> {
            try (FileInputStream in = new FileInputStream(source);
                 OutputStream out = activity.getContentResolver().openOutputStream(uri, "w")) {
                if (out == null) throw new IOException();
                byte[] buffer = new byte[1 << 16];
                for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
                out.flush();
            } catch (IOException | SecurityException ignored) {
                notifyResult("Video kaydedilemedi.");
                return;
            } finally {
                source.delete();
            }
            notifyResult("Video kaydedildi.");
        }, "Bir Ayet video kaydı").start();
    }

    private void notifyResult(String message) {
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Only the file name is stored, and restoreState rebuilds the path under directory.
     */
    void saveState(Bundle state) { if (pendingSave != null) state.putString("pending-video", pendingSave.getName()); }
    void restoreState(Bundle state) {
        String name = state == null ? null : state.getString("pending-video");
        // The pattern admits only names produced by createTempFile, so the restored file always
        // lies inside directory.
        if (name != null && name.matches("video-[0-9]+\\.(mp4|webm)")) pendingSave = new File(directory, name);
    }
}
