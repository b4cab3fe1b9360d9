/*
 * Runs on the CacheWorker thread and reports each stage as a reply: DOWNLOADING before connecting,
 * PROGRESS after each read, then one of DOWNLOADED, ERROR or CANCELLED. Failures are gathered in
 * errorMessage instead of being replied on the spot. That way the part file is removed and ERROR
 * is sent in one place, after the connection is closed.
 */
package com.fennetro.MohammedAlbanian;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH. The bytes go to TO_PATH.part first, which is
 * renamed when the download ends and removed when it fails or is cancelled.
 */
public class FileDownloader extends CacheWorker {

    @Override
    void doWork(Intent request) {
        String fromUri = request.getStringExtra("com.fennetro.MohammedAlbanian.extra.FROM_URI");
        File target = new File(request.getStringExtra("com.fennetro.MohammedAlbanian.extra.TO_PATH"));
        // An existing target without OVERWRITE is left alone and replied CANCELLED before any
        // network use.
        if (target.exists() && !request.getBooleanExtra("com.fennetro.MohammedAlbanian.extra.OVERWRITE", false)) {
            reply(request, "CANCELLED");
            return;
        }
        reply(request, "DOWNLOADING");

        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        String errorMessage = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra("com.fennetro.MohammedAlbanian.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            // The type is compared in bare lower case: for example 'Audio/MPEG; charset=x' becomes
            // 'audio/mpeg', so the list only matches lower-case entries.
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra("com.fennetro.MohammedAlbanian.extra.UNACCEPTABLE_MIME_TYPES");
            // A status of 400 or more is an error, and no body is read.
            if (responseCode >= 400) {
                errorMessage = "HTTP " + responseCode + " " + connection.getResponseMessage();
            } else if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                errorMessage = "Unacceptable content type " + contentType;
            } else {
                // This is -1 when the server sends no length, and it is passed on as it is.
                long total = connection.getContentLengthLong();
                long progress = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // stopped is tested before each read, so a destroy stops the copy between
                    // reads, never in the middle of one.
                    while (!stopped && (count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                        progress += count;
                        // The counts go on the request itself because reply copies the request's
                        // extras into every broadcast.
                        request.putExtra("com.fennetro.MohammedAlbanian.extra.PROGRESS_BYTES", progress);
                        request.putExtra("com.fennetro.MohammedAlbanian.extra.TOTAL_BYTES", total);
                        reply(request, "PROGRESS");
                    }
                }
                // The try-with-resources has already closed the part file, so it can be deleted
                // here.
                if (stopped) {
                    part.delete();
                    reply(request, "CANCELLED");
                    // The return still runs the finally block, so the connection is disconnected.
                    return;
                }
                if (!part.renameTo(target)) {
                    errorMessage = "Unable to write " + target.getPath();
                }
            }
        } catch (IOException e) {
            errorMessage = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (errorMessage != null) {
            part.delete();
            request.putExtra("com.fennetro.MohammedAlbanian.extra.ERROR_MESSAGE", errorMessage);
            reply(request, "ERROR");
        } else {
            reply(request, "DOWNLOADED");
        }
    }
}
