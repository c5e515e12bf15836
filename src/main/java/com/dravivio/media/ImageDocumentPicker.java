/*
 * Lets a caller pick one to four images through the system document picker and get cache copies
 * back as a JSON string. open registers a Request under a random id and starts this activity.
 * onActivityResult checks the selection count and hands the URIs to a background thread, which
 * copies them under size and type limits. complete then delivers either a files array or an error
 * on the main thread. The returned id is what cancel and discard act on.
 */
package com.dravivio.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageDocumentPicker extends Activity {
    private static final int PICK = 7241;
    /**
     * Pending requests keyed by the UUID from open; an entry stays until cancel removes it, which
     * complete schedules on error or a day after success.
     */
    private static final ConcurrentHashMap<String, Request> REQUESTS = new ConcurrentHashMap<>();
    /**
     * Main-thread handler: complete and cancel post here so callbacks, delivered state and finish
     * run on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private String requestId;

    public interface Callback {
        void onResult(String json);
    }

    private static class Request {
        final int count;
        final long maxBytes;
        final CopyOnWriteArrayList<File> files = new CopyOnWriteArrayList<>();
        WeakReference<Activity> activity = new WeakReference<>(null);
        Callback callback;
        /**
         * Volatile because cancel sets it on its caller's thread while the copy thread polls it
         * between chunks.
         */
        volatile boolean cancelled;
        boolean delivered;

        Request(int count, long maxBytes, Callback callback) {
            this.count = count;
            this.maxBytes = maxBytes;
            this.callback = callback;
        }
    }

    /**
     * Returns the request id at once; the JSON result arrives later through the callback on the
     * main thread.
     */
    public static String open(Activity activity, int count, long maxBytes, Callback callback) {
        // Limits are 1 to 4 images and 1 to 104857600 bytes per file, checked before anything is
        // registered.
        if (count < 1 || count > 4 || maxBytes < 1 || maxBytes > 104857600L) throw new IllegalArgumentException("invalid_limits");
        String id = UUID.randomUUID().toString();
        REQUESTS.put(id, new Request(count, maxBytes, callback));
        activity.runOnUiThread(() -> {
            try {
                activity.startActivity(new Intent(activity, ImageDocumentPicker.class).putExtra("requestId", id));
            } catch (Exception e) {
                // A launch failure is reported as error "unavailable", which also removes the
                // request.
                complete(id, "unavailable", null);
            }
        });
        return id;
    }

    public static void cancel(String id) {
        Request request = REQUESTS.remove(id);
        if (request == null) return;
        request.cancelled = true;
        request.callback = null;
        for (File file : request.files) file.delete();
        MAIN.post(() -> {
            Activity activity = request.activity.get();
            if (activity != null) activity.finish();
        });
    }

    public static void discard(String id, String uri) {
        Request request = REQUESTS.get(id);
        // Only delivered requests are touched, so files the copy thread is still writing stay in
        // place.
        if (request == null || !request.delivered) return;
        for (File file : request.files) {
            // Matches by file URI string, the same form sent as tempFilePath, and forgets the file
            // only if deleting it succeeded.
            if (Uri.fromFile(file).toString().equals(uri) && file.delete()) request.files.remove(file);
        }
    }

    private static void complete(String id, String error, JSONArray files) {
        MAIN.post(() -> {
            Request request = REQUESTS.get(id);
            if (request == null || request.cancelled || request.delivered) return;
            request.delivered = true;
            Callback callback = request.callback;
            request.callback = null;
            try {
                JSONObject result = new JSONObject();
                if (error != null) result.put("error", error);
                else result.put("files", files);
                if (callback != null) callback.onResult(result.toString());
            } catch (Exception ignored) {}
            if (error != null) cancel(id);
            else {
                // Delivered files are kept for a day, then the request and its files are dropped.
                MAIN.postDelayed(() -> cancel(id), 24L * 60L * 60L * 1000L);
            }
        });
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        requestId = getIntent().getStringExtra("requestId");
        Request request = requestId == null ? null : REQUESTS.get(requestId);
        if (request == null) {
            finish();
            return;
        }
        request.activity = new WeakReference<>(this);
        // A restored instance already launched the picker, whose result still comes back, so
        // launching again is skipped.
        if (saved != null) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, request.count > 1)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, PICK);
        } catch (Exception e) {
            complete(requestId, "unavailable", null);
            finish();
        }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != PICK) return;
        Request request = REQUESTS.get(requestId);
        if (request == null) {
            finish();
            return;
        }
        if (result != RESULT_OK || data == null) {
            complete(requestId, "cancel", null);
            finish();
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) uris.add(data.getData());
        // Example: count 2 with three images picked gives error "count" and nothing is copied.
        if (uris.isEmpty() || uris.size() > request.count) {
            complete(requestId, "count", null);
            finish();
            return;
        }
        String id = requestId;
        // Copying runs off the main thread; this screen finishes now and the result comes later
        // via complete.
        new Thread(() -> copySelected(id, request, uris), "qmgs-image-document").start();
        finish();
    }

    private void copySelected(String id, Request request, ArrayList<Uri> uris) {
        ArrayList<File> completionFiles = new ArrayList<>();
        try {
            File directory = new File(getCacheDir(), "qmgs-selected-images");
            if (!directory.exists() && !directory.mkdirs()) throw new Exception("copy");
            // Cache files older than a day are swept here, clearing leftovers from earlier
            // requests.
            File[] old = directory.listFiles();
            if (old != null) {
                long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
                for (File file : old) if (file.isFile() && file.lastModified() < cutoff) file.delete();
            }
            JSONArray files = new JSONArray();
            for (Uri uri : uris) {
                // Cancellation is checked before each file and between chunks, so a cancelled
                // request stops copying quickly.
                if (request.cancelled) throw new Exception("cancel");
                String type = getContentResolver().getType(uri);
                if (type == null || !type.startsWith("image/")) throw new Exception("type");
                // Extension follows the reported MIME type; any other image type, such as
                // image/jpeg or image/bmp, gets .jpg.
                String extension = type.equals("image/png") ? ".png" : type.equals("image/webp") ? ".webp"
                    : type.equals("image/gif") ? ".gif" : type.equals("image/heic") ? ".heic" : ".jpg";
                File target = new File(directory, UUID.randomUUID().toString() + extension);
                // Tracked before copying so a partial file is deleted by the catch block or by
                // cancel.
                completionFiles.add(target);
                request.files.add(target);
                long size = 0L;
                try (InputStream input = getContentResolver().openInputStream(uri);
                     FileOutputStream output = new FileOutputStream(target)) {
                    if (input == null) throw new Exception("copy");
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (request.cancelled) throw new Exception("cancel");
                        size += read;
                        // Checked before writing: with maxBytes 100000, the second 65536-byte
                        // chunk brings size to 131072 and fails with "size" before it is written.
                        if (size > request.maxBytes) throw new Exception("size");
                        output.write(buffer, 0, read);
                    }
                }
                if (size == 0) throw new Exception("copy");
                files.put(new JSONObject().put("tempFilePath", Uri.fromFile(target).toString()).put("size", size));
            }
            if (request.cancelled) throw new Exception("cancel");
            complete(id, null, files);
        } catch (Exception error) {
            // On failure every file this run created is deleted, including ones already finished.
            for (File file : completionFiles) file.delete();
            String message = error.getMessage();
            // Only the known messages pass through; any other exception, such as an IOException
            // from the stream, becomes "copy".
            complete(id, "size".equals(message) || "type".equals(message) || "cancel".equals(message) ? message : "copy", null);
        }
    }
}
