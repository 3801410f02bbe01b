/*
 * Downloads one URI per request to a local path; requests run one after another on the
 * IntentService worker thread. A target that exists without the overwrite flag is answered at once
 * with DOWNLOADED. Otherwise an HTTP request is sent with an optional Accept header, and non-2xx
 * codes and listed MIME types are rejected. The body is streamed to the file with a PROGRESS
 * broadcast per chunk, and the request ends with DOWNLOADED or ERROR. Every broadcast copies all
 * of the request's extras, so receivers get back the URI, the path and any extras the caller
 * added.
 */
package com.lanvodex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Fetches EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, one download after another on its worker
 * thread. It broadcasts DOWNLOADING, PROGRESS while bytes arrive, then DOWNLOADED or ERROR; each
 * broadcast carries the extras that it was started with.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // An existing file is accepted as it is; its size and content are not checked.
        if(!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && file.exists()){
            send(intent, "DOWNLOADED");
            return;
        }
        send(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        // writing becomes true once the output file is about to be opened. A failure before that
        // leaves an existing file in place; a failure after it deletes the partial file.
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra("com.lanvodex.extra.ACCEPT_HEADER");
            if(accept != null){
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request and waits for the status line.
            int code = connection.getResponseCode();
            if(code < 200 || code >= 300){
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.lanvodex.extra.UNACCEPTABLE_MIME_TYPES");
            // The type is compared without parameters and in lower case: "Audio/MPEG; charset=x"
            // becomes "audio/mpeg", so the list must hold lower-case types.
            if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))){
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the length is unknown. That value is sent unchanged
            // as the total, so receivers must allow for -1.
            long total = connection.getContentLength();
            // The result of mkdirs is ignored. If the folder can't be made, opening the
            // FileOutputStream throws, and that throw lands in the catch below.
            file.getParentFile().mkdirs();
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                long received = 0;
                // read returns -1 at the end of the stream, which ends the loop.
                for(int count; (count = in.read(buffer)) > 0; ){
                    out.write(buffer, 0, count);
                    received += count;
                    // One broadcast goes out per read of up to 65,536 bytes. A 1,000,000-byte body
                    // takes at least 16 reads (15 full and one of 16,960 bytes), and it takes more
                    // when reads return less.
                    Intent progress = broadcast(intent, "PROGRESS");
                    progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, received);
                    progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            send(intent, "DOWNLOADED");
        }
        catch (IOException e){
            if(writing){
                file.delete();
            }
            Intent error = broadcast(intent, "ERROR");
            // toString includes the exception class, for example "java.io.IOException: HTTP 404
            // Not Found".
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
        finally {
            // The connection is released on success, on error, and after the early checks that
            // throw.
            if(connection != null){
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(Intent request, String name){
        Intent intent = new Intent("com.lanvodex.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request onto the broadcast.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent request, String name){
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, name));
    }
}
