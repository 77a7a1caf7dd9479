/*
 * Serves surah audio to a WebView by answering the requests it intercepts. Per-surah files are
 * streamed with HTTP range support, reported on, removed or downloaded, and whole-reader pack
 * downloads run through AudioPackService. respond routes every request. Single-surah and pack
 * downloads both go through download, which writes via AtomicFile so a surah file only appears
 * once it is complete. One semaphore shared by all instances lets only one of remove, download or
 * pack download run at a time. A size table, loaded once from the assets, supplies the expected
 * byte counts used for checking sizes and reporting progress.
 */
package com.quabevel.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineAudio {
    /**
     * Allow-list for the reciter query parameter. Any other value is rejected with 400 before it
     * is used to build a file name or a download URL.
     */
    private static final Set<String> READERS = new HashSet<>(Arrays.asList(
            "yasser-al-dosari",
            "abdul-rahman-al-sudais",
            "maher-al-muaiqly",
            "nasser-al-qatami",
            "saad-ghamadi"));
    /**
     * Used when the reciter parameter is absent. Together with surah 1 it is the only pair served
     * from the bundled asset instead of a download.
     */
    private static final String DEFAULT_READER = "yasser-al-dosari";
    /**
     * Upper bound on one surah file, 256 MiB. It is checked against the announced or expected
     * length before anything is written.
     */
    private static final long MAX_BYTES = 256L * 1024L * 1024L;
    /**
     * Both digit groups are optional, so the pattern also matches "bytes=-", which stream then
     * treats as unsatisfiable.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    /**
     * One permit shared by every instance. respond's remove and download routes try it once and
     * answer 409 when it is busy, while downloadPack polls for it so it can still notice a cancel.
     */
    private static final Semaphore DOWNLOAD_SLOT = new Semaphore(1);
    /**
     * Parsed size table cached across instances. It is volatile so a table published by one thread
     * is seen whole by others; a race at worst parses the asset twice.
     */
    private static volatile JSONObject audioSizes;
    private final Context context;
    private final File directory;

    /**
     * Snapshot of pack progress: the number of surahs present, the sum of their expected sizes,
     * and the sum of all expected sizes.
     */
    static final class PackProgress {
        final int completed;
        final long bytes;
        final long totalBytes;

        PackProgress(int completed, long bytes, long totalBytes) {
            this.completed = completed;
            this.bytes = bytes;
            this.totalBytes = totalBytes;
        }

        /**
         * Progress in thousandths of a percent. It is full only when every surah is present;
         * otherwise it is capped one below full so it never shows complete early. Example:
         * 50,000,000 of 200,000,000 bytes gives 25000, that is 25%. A zero total reports 0.
         */
        int percentThousandths() {
            if (completed == TOTAL_SURAHS) return FULL_PERCENT_THOUSANDTHS;
            return totalBytes > 0
                    ? (int) Math.min(FULL_PERCENT_THOUSANDTHS - 1,
                            bytes * FULL_PERCENT_THOUSANDTHS / totalBytes)
                    : 0;
        }
    }

    static final int TOTAL_SURAHS = 114;
    static final int FULL_PERCENT_THOUSANDTHS = 100000;

    OfflineAudio(Context context) {
        this.context = context.getApplicationContext();
        // Downloaded surahs live in a private subfolder, which download creates on first use.
        directory = new File(context.getFilesDir(), "offline-audio");
    }

    /**
     * Entry point for intercepted requests. The checks run in this order: header check, reader
     * validation, pack routes, surah parsing, then streaming or per-surah routes. Only the
     * streaming route can return null, which hands the request back to the WebView.
     */
    WebResourceResponse respond(WebResourceRequest request) {
        final Uri uri = request.getUrl();
        String readerValue = uri.getQueryParameter("reciter");
        final String reader = readerValue != null ? readerValue : DEFAULT_READER;
        String path = uri.getPath();
        // The stream route is the only one exempt from the X-QuabeVel-Offline check; every other
        // route needs that header set to 1.
        boolean streaming = "/api/ayetler/audio/stream".equals(path);
        if (!streaming && !"1".equals(header(request, "X-QuabeVel-Offline")))
            return json(403, "{\"error\":\"İstek reddedildi.\"}");
        if (!READERS.contains(reader)) return json(400, "{\"error\":\"Okuyucu bulunamadı.\"}");
        // Pack routes compute progress first, so a missing or unreadable size table answers 503
        // before any action is taken. Each reply is built from the progress measured before its
        // action.
        if (path != null && path.startsWith("/api/cevrimdisi-ses/paket/")) {
            try {
                PackProgress progress = packProgress(reader);
                if ("GET".equals(request.getMethod()) && path.endsWith("/durum"))
                    return json(200, AudioPackService.status(reader, progress));
                if ("POST".equals(request.getMethod()) && path.endsWith("/baslat")) {
                    AudioPackService.start(context, reader, progress);
                    return json(200, AudioPackService.status(reader, progress));
                }
                if ("POST".equals(request.getMethod()) && path.endsWith("/durdur")) {
                    AudioPackService.cancel(reader);
                    return json(200, AudioPackService.status(reader, progress));
                }
            } catch (IOException error) {
                return failure(503, error.getMessage());
            }
            return json(405, "{\"error\":\"Ses paketi işlemi bulunamadı.\"}");
        }
        int number;
        try {
            // parseInt(null) also throws NumberFormatException, so a missing surah parameter gets
            // the same 400.
            number = Integer.parseInt(uri.getQueryParameter("surah"));
        } catch (NumberFormatException error) {
            return json(400, "{\"error\":\"Sure bulunamadı.\"}");
        }
        if (number < 1 || number > TOTAL_SURAHS)
            return json(400, "{\"error\":\"Okuyucu veya sure bulunamadı.\"}");
        File file = audioFile(reader, number);
        boolean bundled = bundled(reader, number);
        if (streaming) {
            // A null response lets the WebView load the stream from the network.
            return available(file) || bundled ? stream(request, file, bundled) : null;
        }
        if (!"GET".equals(request.getMethod())) return json(403, "{\"error\":\"İstek reddedildi.\"}");
        if ("/api/cevrimdisi-ses/status".equals(path)) return status(file, bundled);
        // The bundled surah cannot be removed or downloaded; both routes just report it as
        // available.
        if (bundled) return status(file, true);
        // Removal also needs the permit, so it cannot delete a file while downloadPack or another
        // request holds the permit to write.
        if (!DOWNLOAD_SLOT.tryAcquire()) return json(409, "{\"error\":\"Bir ses indirmesi sürüyor.\"}");
        try {
            if ("/api/cevrimdisi-ses/remove".equals(path)) {
                // AtomicFile.delete also removes its backup and in-progress files, so no partial
                // copy is left behind.
                new AtomicFile(file).delete();
                return status(file, false);
            }
            if ("/api/cevrimdisi-ses/download".equals(path)) {
                // A file that is already present is not fetched again. This single download uses a
                // supplier that never cancels and ignores progress.
                if (!available(file)) {
                    download(reader, number, file, sizes(reader)[number - 1],
                            () -> false, written -> {});
                }
                return status(file, false);
            }
            return json(404, "{\"error\":\"Ses işlemi bulunamadı.\"}");
        } catch (IOException error) {
            Log.w("QuabeVelAudio", "Sure indirilemedi", error);
            return failure(503, error.getMessage());
        } finally {
            // Released on every exit, including the 404 and error paths, because the permit was
            // taken before the try.
            DOWNLOAD_SLOT.release();
        }
    }

    /**
     * Only the default reader's first surah ships in the assets. stream reads it from there, and
     * pack progress never counts it as missing.
     */
    private static boolean bundled(String reader, int number) {
        return number == 1 && DEFAULT_READER.equals(reader);
    }

    private File audioFile(String reader, int number) {
        return new File(directory, reader + "-" + number + ".mp3");
    }

    /**
     * A zero-length file counts as missing, so an empty leftover gets downloaded again.
     */
    private static boolean available(File file) {
        return file.isFile() && file.length() > 0;
    }

    /**
     * Returns each surah's expected size in bytes for one reader, at index number - 1. The asset
     * is read fully into memory once and then cached. A reader key missing from the table, an
     * array that is too short, or a read failure all become one IOException, which respond maps to
     * 503.
     */
    private long[] sizes(String reader) throws IOException {
        try {
            JSONObject all = audioSizes;
            if (all == null) {
                try (InputStream input = context.getAssets()
                        .open("offline/android-app/data/audio-sizes.json");
                        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int count; (count = input.read(buffer)) != -1;)
                        output.write(buffer, 0, count);
                    all = new JSONObject(new String(output.toByteArray(),
                            StandardCharsets.UTF_8));
                    audioSizes = all;
                }
            }
            JSONArray values = all.getJSONArray(reader);
            long[] result = new long[TOTAL_SURAHS];
            for (int number = 1; number <= TOTAL_SURAHS; number++)
                result[number - 1] = values.getLong(number - 1);
            return result;
        } catch (JSONException | IOException error) {
            throw new IOException("Ses paketi boyut bilgisi okunamadı.", error);
        }
    }

    PackProgress packProgress(String reader) throws IOException {
        return packProgress(reader, sizes(reader));
    }

    /**
     * Counts the surahs present and their expected bytes without any network access. Example: with
     * sizes 10 and 20 for the first two surahs and only surah 1 present, completed is 1 and bytes
     * is 10, while total is the sum of all 114 sizes.
     */
    private PackProgress packProgress(String reader, long[] sizes) {
        int completed = 0;
        long bytes = 0;
        long total = 0;
        for (int number = 1; number <= TOTAL_SURAHS; number++) {
            long size = sizes[number - 1];
            total += size;
            if (bundled(reader, number) || available(audioFile(reader, number))) {
                completed++;
                bytes += size;
            }
        }
        return new PackProgress(completed, bytes, total);
    }

    /**
     * Downloads every missing surah in order, reporting progress before, during and after each
     * file. It returns false when cancelled and true when all are present. A failed surah throws
     * and stops the pack, but files already finished stay, so the next run resumes from there.
     */
    boolean downloadPack(String reader, BooleanSupplier cancelled,
            Consumer<PackProgress> progressListener) throws IOException, InterruptedException {
        // Waits in 250 ms slices instead of blocking, so a cancel arriving while another download
        // holds the permit returns promptly.
        while (!DOWNLOAD_SLOT.tryAcquire(250, TimeUnit.MILLISECONDS)) {
            if (cancelled.getAsBoolean()) return false;
        }
        try {
            long[] sizes = sizes(reader);
            PackProgress current = packProgress(reader, sizes);
            int completed = current.completed;
            long bytes = current.bytes;
            progressListener.accept(current);
            if (cancelled.getAsBoolean()) return false;
            // The audio folder may not exist yet before the first download, so free space is then
            // measured on the app's files directory.
            File storage = directory.isDirectory() ? directory : context.getFilesDir();
            long free = storage.getUsableSpace();
            // Refuses up front when the remaining bytes exceed free space; a reported 0 is treated
            // as unknown and skipped. Example: with 200 MB of 300 MB present and 80 MB free, the
            // 100 MB still needed exceeds 80 MB, so it throws.
            if (free > 0 && current.totalBytes - bytes > free) {
                throw new IOException("Kalan sureler için cihazda yeterli boş alan yok.");
            }
            for (int number = 1; number <= TOTAL_SURAHS; number++) {
                if (cancelled.getAsBoolean()) return false;
                File file = audioFile(reader, number);
                if (bundled(reader, number) || available(file)) continue;
                long expectedBytes = sizes[number - 1];
                // Copies held for the lambda. written is clamped to expectedBytes so an oversized
                // body cannot push the reported bytes beyond this surah's share.
                int doneBefore = completed;
                long bytesBefore = bytes;
                download(reader, number, file, expectedBytes, cancelled,
                        written -> progressListener.accept(new PackProgress(
                                doneBefore, bytesBefore
                                + Math.min(expectedBytes, written), current.totalBytes)));
                // Adds the expected size rather than the real file length, so the running total
                // matches what packProgress computes.
                bytes += expectedBytes;
                completed++;
                progressListener.accept(new PackProgress(completed, bytes, current.totalBytes));
            }
            return true;
        } finally {
            DOWNLOAD_SLOT.release();
        }
    }

    /**
     * Fetches one surah into file. Cancellation is checked before connecting and again after every
     * buffer. Any failure throws, and the AtomicFile write is abandoned so the target never holds
     * a partial file.
     */
    private void download(String reader, int number, File file, long expectedBytes,
            BooleanSupplier cancelled, LongConsumer progress) throws IOException {
        if (cancelled.getAsBoolean()) throw new IOException("İndirme durduruldu.");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Ses klasörü açılamadı.");
        URL url = new URL("https://audio-host.example/api/ayetler/audio/stream?reciter="
                + reader + "&surah=" + number);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        // Redirects are not followed, so any 3xx response fails the status check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "audio/mpeg");
        // Identity encoding keeps the body's byte count comparable with Content-Length and the
        // expected size.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "QuabeVelAndroid/1.3.5");
        // Sends the cookies the WebView holds for the audio origin along with the download.
        String cookie = CookieManager.getInstance().getCookie("https://audio-host.example/");
        if (cookie != null && !cookie.isEmpty())
            connection.setRequestProperty("Cookie", cookie);
        AtomicFile temporary = new AtomicFile(file);
        FileOutputStream output = null;
        boolean complete = false;
        try {
            int status = connection.getResponseCode();
            if (status != 200)
                throw new IOException("Ses sunucusu HTTP " + status + " döndürdü.");
            String contentType = connection.getContentType();
            // Compares only the media type before any parameters, ignoring case, so "audio/mpeg;
            // charset=x" passes.
            if (contentType == null || !"audio/mpeg".equalsIgnoreCase(
                    contentType.split(";", 2)[0].trim()))
                throw new IOException("Ses sunucusu bir MP3 dosyası göndermedi.");
            long length = connection.getContentLengthLong();
            // Without a usable Content-Length, the size table's value becomes the limit. If both
            // are missing, or the length exceeds MAX_BYTES, the download is refused.
            if (length <= 0) length = expectedBytes;
            if (length <= 0 || length > MAX_BYTES)
                throw new IOException("Sure dosyasının boyutu geçersiz.");
            long free = directory.getUsableSpace();
            if (free > 0 && length > free)
                throw new IOException("Sure dosyası için yeterli boş alan yok.");
            try (InputStream input = connection.getInputStream()) {
                output = temporary.startWrite();
                byte[] buffer = new byte[32768];
                long total = 0;
                // The loop stops only at -1. The total is checked before each write, so no bytes
                // beyond the expected length reach the disk.
                for (int count; (count = input.read(buffer)) >= 0;) {
                    if (cancelled.getAsBoolean())
                        throw new IOException("İndirme durduruldu.");
                    total += count;
                    if (total > length)
                        throw new IOException("Sure dosyası beklenenden büyük geldi.");
                    output.write(buffer, 0, count);
                    progress.accept(total);
                }
                // A short body, or a cancel after the last read, fails here before finishWrite, so
                // nothing is committed.
                if (total != length || cancelled.getAsBoolean())
                    throw new IOException("Sure dosyası tamamlanamadı.");
                temporary.finishWrite(output);
                // Cleared so the finally block does not call failWrite on a stream that
                // finishWrite has already closed.
                output = null;
                // Checks the committed file's length again; on a mismatch the file is deleted and
                // the download fails.
                complete = available(file) && file.length() == length;
                if (!complete) {
                    temporary.delete();
                    throw new IOException("Sure dosyası cihaza kaydedilemedi.");
                }
            }
        } finally {
            // Any exception between startWrite and finishWrite ends up here, and the partial write
            // is discarded.
            if (output != null) temporary.failWrite(output);
            connection.disconnect();
        }
    }

    /**
     * Serves the audio bytes. The bundled surah is read through an asset descriptor, and any other
     * surah from its downloaded file. Any IO or number-parsing failure closes the input and
     * answers 404 telling the user to download the audio.
     */
    private WebResourceResponse stream(WebResourceRequest request, File file, boolean bundled) {
        FileInputStream input = null;
        try {
            long fileLength;
            if (bundled) {
                AssetFileDescriptor descriptor = context.getAssets()
                        .openFd("offline/android-app/data/fatiha.mp3");
                fileLength = descriptor.getLength();
                input = descriptor.createInputStream();
            } else {
                input = new FileInputStream(file);
                fileLength = input.getChannel().size();
            }
            // last is inclusive. Without a Range header the whole file is served with status 200.
            long last = fileLength - 1;
            long start = 0;
            int code = 200;
            String rangeHeader = header(request, "Range");
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept-Ranges", "bytes");
            if (rangeHeader != null) {
                // Supports "bytes=start-end", "bytes=start-" and suffix ranges "bytes=-count".
                Matcher match = RANGE.matcher(rangeHeader);
                if (match.matches() && (!match.group(1).isEmpty() || !match.group(2).isEmpty())) {
                    if (match.group(1).isEmpty()) {
                        // Suffix range example: bytes=-500 on a 2000-byte file gives start 1500
                        // and last 1999. A suffix longer than the file starts at 0.
                        start = Math.max(0, fileLength - Long.parseLong(match.group(2)));
                    } else {
                        start = Long.parseLong(match.group(1));
                        if (!match.group(2).isEmpty())
                            last = Math.min(last, Long.parseLong(match.group(2)));
                    }
                } else {
                    // A malformed header or "bytes=-" is forced to be unsatisfiable.
                    start = fileLength;
                }
                if (start > last || start >= fileLength) {
                    input.close();
                    headers.put("Content-Range", "bytes */" + fileLength);
                    return new WebResourceResponse("audio/mpeg", null, 416,
                            "Range Not Satisfiable", headers, null);
                }
                code = 206;
                headers.put("Content-Range", "bytes " + start + "-" + last + "/" + fileLength);
            }
            // Computed before the skip loop, because that loop uses up start.
            long responseLength = last - start + 1;
            // skip may skip fewer bytes than asked, so it is repeated. A result of zero or less
            // counts as failure and becomes a 404.
            while (start > 0) {
                long skipped = input.skip(start);
                if (skipped <= 0) throw new IOException();
                start -= skipped;
            }
            // Example: bytes=0-99 on any longer file gives status 206 and Content-Length 100.
            headers.put("Content-Length", Long.toString(responseLength));
            // A HEAD request keeps the status and headers but sends no body.
            if ("HEAD".equals(request.getMethod())) {
                input.close();
                input = null;
            }
            return new WebResourceResponse("audio/mpeg", null, code,
                    code == 200 ? "OK" : "Partial Content", headers,
                    input == null ? null : bounded(input, responseLength));
        } catch (IOException | NumberFormatException error) {
            if (input != null) try { input.close(); } catch (IOException ignored) {}
            return json(404,
                    "{\"error\":\"Bu sesi Çevrimdışı sesler bölümünden indir.\"}");
        }
    }

    // Limits the stream to the given number of bytes so that only the requested range is served.
    private static InputStream bounded(InputStream input, long length) {
        return new FilterInputStream(input) {
            // Counts down the bytes still allowed. Once it reaches 0, reads return -1 even if the
            // underlying stream has more.
            private long remaining = length;

            @Override
            public int read() throws IOException {
                if (remaining == 0) return -1;
                int value = super.read();
                if (value >= 0) remaining--;
                return value;
            }

            @Override
            public int read(byte[] buffer, int offset, int count) throws IOException {
                // A zero-length request returns 0 without reading, as the InputStream contract
                // requires.
                if (count == 0) return 0;
                if (remaining == 0) return -1;
                // The read is capped at remaining, and the cast is exact because the minimum is at
                // most count.
                int read = super.read(buffer, offset,
                        (int) Math.min(count, remaining));
                if (read > 0) remaining -= read;
                return read;
            }
        };
    }

    /**
     * Matches header names without regard to case by scanning all request headers. The first match
     * wins, and null means the header is absent.
     */
    private static String header(WebResourceRequest request, String name) {
        for (Map.Entry<String, String> pair : request.getRequestHeaders().entrySet())
            if (name.equalsIgnoreCase(pair.getKey())) return pair.getValue();
        return null;
    }

    private static WebResourceResponse status(File file, boolean bundled) {
        // available is reported true for the bundled surah even though no downloaded file exists
        // for it.
        return json(200, "{\"available\":" + (bundled || available(file))
                + ",\"bundled\":" + bundled + "}");
    }

    private static WebResourceResponse json(int status, String body) {
        return OfflineActivity.bytes("application/json", status, body);
    }

    /**
     * Builds the error body with JSONObject so a message containing quotes stays valid JSON; a
     * null message falls back to a generic text.
     */
    private static WebResourceResponse failure(int status, String message) {
        try {
            return json(status, new JSONObject()
                    .put("error", message == null ? "Ses indirilemedi." : message).toString());
        } catch (JSONException error) {
            return json(status, "{\"error\":\"Ses indirilemedi.\"}");
        }
    }
}
