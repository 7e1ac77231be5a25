package com.sellelor.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Sends a POST to a URL on a background thread and passes the response body, chunk by chunk, to
 * native code along with ptr, then signals end-of-stream. start checks connectivity first.
 * runInThread loops over tryConnection, whose return value decides whether another attempt
 * follows. processEof is reached on every path: directly from start when offline, or from
 * runInThread's finally.
 */
public class DataStreamer {
    private final URL url;
    private final byte[] postdata;
    /**
     * Opaque handle passed unchanged to processDataChunk and processEof.
     */
    private final long ptr;
    private final Context context;

    public DataStreamer(String u, byte[] postdata, long ptr, Context context) throws MalformedURLException {
        url = new URL(u);
        this.postdata = postdata;
        this.ptr = ptr;
        this.context = context;
    }

    public void start() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // With no active connection nothing is requested, and ptr receives its EOF at once.
        if (networkInfo != null && networkInfo.isConnected()) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    runInThread();
                }
            }, "WCL Stream: " + url);
            t.start();
        } else {
            processEof(ptr);
        }

    }

    /**
     * Up to 20 attempts, 15 s apart. processEof runs once, in the finally, however the attempts end.
     */
    private void runInThread() {
        try {
            int timesToRetry = 20;
            while (timesToRetry > 0) {
                if (!tryConnection()) {
                    Log.i("DataStreamer", "Done with " + url);
                    break;
                }
                Log.i("DataStreamer", "retrying in 15s: " + url);
                try {
                    Thread.sleep(15 * 1000);
                } catch (InterruptedException e) {
                    Log.e("DataStreamer", "How rude!", e);
                    break;
                }
                timesToRetry--;
            }
        } finally {
            processEof(ptr);
        }
    }

    /**
     * Returns true when another attempt is wanted, and any non-200 status returns true. With a
     * 200, retry becomes false once any chunk has been delivered, or when the reported length is
     * exactly 0; -1, meaning unknown length, does not count as empty. After an exception the
     * current value is returned. So a failure before any data arrives leads to a retry, while a
     * failure after data has been passed on does not, and no bytes are sent twice.
     */
    private boolean tryConnection() {
        Log.i("DataStreamer", "Requesting " + url);
        boolean retry = true;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(60 * 1000); // milliseconds
            conn.setConnectTimeout(30 * 1000); // milliseconds
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "gzip");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Writing the body before connect works because getOutputStream opens the connection
            // itself, which leaves connect with nothing further to do.
            conn.getOutputStream().write(postdata);
            conn.connect();
            int rc = conn.getResponseCode();
            String contentEncoding = conn.getContentEncoding();
            Log.d("DataStreamer", "HTTP Response (" + contentEncoding + "): " + rc + " - " + conn.getResponseMessage() + " - length: " + conn.getContentLength());

            if (rc == HttpURLConnection.HTTP_OK) {
                if (conn.getContentLength() == 0) {
                    retry = false;
                }
                InputStream is;
                // Only a Content-Encoding of exactly "gzip" is unwrapped; any other value,
                // including null, is read as is.
                if ("gzip".equals(contentEncoding)) {
                    is = new GZIPInputStream(conn.getInputStream());
                } else {
                    is = conn.getInputStream();
                }
                // this works w/ GZipInputStream
                byte[] buffer = new byte[8000];
                int n;
                // read returns -1 at the end of the stream. Each positive count n is passed
                // together with the shared buffer, so the native side has to consume those bytes
                // before the next read overwrites them.
                while ((n = is.read(buffer)) >= 1) {
                    processDataChunk(ptr, buffer, n);
                    retry = false;
                }
                // close everything
                conn.getInputStream().close();
                is.close();
                conn.disconnect();
            } else {
                // try again later
                conn.disconnect();
                return true;
            }

        } catch (Exception e) {
            Log.e("DataStreamer", "Error requesting " + url, e);
            if (conn != null) {
                conn.disconnect();
            }
        }

        return retry;
    }

    private native static void processDataChunk(long ptr, byte[] buffer, int numRead);

    private native static void processEof(long ptr);
}
