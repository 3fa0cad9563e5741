/*
 * Downloads the content of a URL either blocking or asynchronously, and records signing metadata
 * taken from the response headers. The blocking downloadAsBytes runs doRawBlockingDownload
 * directly, or through an AsyncTask when called on the UI thread. The request-based variants
 * submit the work to the inherited executor es and hand the result to the request's callback
 * through InternalCallback. The String variants wrap the byte variants and convert with
 * StandardByteProcessing. Header date, expiry date, salt and signature are static, so the getters
 * on any instance return what the most recent download parsed.
 */
package com.pritavex.utilities.downloader;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pritavex.utilities.security.TUConversions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutionException;

public class TUDownloaderImpl extends RequestHandler implements TUDownloader {

    /**
     * Seconds value from the uTimeSeconds header of the last download, or 0 when that header was
     * absent.
     */
    private static long headerDate = 0l;

    private static long expiryDate = 0l;

    /**
     * Raw uTimeSecondsSalt header of the last download, null if absent or before any download.
     */
    private static String encodedSanitizedSalt = null;

    /**
     * The four signature headers joined in order, an empty string if any is missing, null before
     * any download.
     */
    private static String signature = null;

    /** @see RequestHandler#RequestHandler() */
    protected TUDownloaderImpl() {
        super();

    }

    @Override
    public byte[] downloadAsBytes(URL where) {
        byte[] toReturn;
        // On the UI thread the network work runs on an AsyncTask, while this thread still waits
        // for its result.
        if (isUIThread()) {
            toReturn = doDownloadOffUIThread(where);
        } else {
            toReturn = doRawBlockingDownload(where);
        }
        return toReturn;
    }

    private byte[] doDownloadOffUIThread(final URL where) {
        // Stays empty if the wait is interrupted or the task throws.
        byte[] toReturn = new byte[0];
        AsyncTask<Void, Void, byte[]> at;
        at = new AsyncTask<Void, Void, byte[]>() {

            @Override
            protected byte[] doInBackground(Void... params) {
                return doRawBlockingDownload(where);
            }
        };
        at.execute();
        try {
            toReturn = at.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    @Override
    public String downloadAsString(URL where) {
        // A failed download yields byte[0], which is still converted and returned.
        byte[] toConvert = downloadAsBytes(where);
        return StandardByteProcessing.getString(toConvert);
    }

    @Override
    public void downloadAsBytes(final DownloadRequest<byte[]> whereWhat) {
        // Captured before submitting, because inside run() the current thread is the worker, never
        // the UI thread.
        final boolean isUI = isUIThread();
        es.execute(new Runnable() {

            @Override
            public void run() {
                Message msg = new Message();
                Bundle b = new Bundle();
                byte[] res = doRawBlockingDownload(whereWhat.getUrl());
                // A failed download still arrives here as byte[0] and is delivered under this key.
                b.putByteArray("DOWNLOAD_RESULT", res);
                msg.setData(b);
                Handler.Callback cb;
                cb = new InternalCallback(whereWhat.getCallback());
                // A caller on the UI thread gets its callback posted to the main looper; any other
                // caller gets it run on the worker thread.
                if (isUI) {
                    Handler h = new Handler(Looper.getMainLooper(), cb);
                    h.sendMessage(msg);
                } else {
                    cb.handleMessage(msg);
                }
            }
        });
    }

    @Override
    public void downloadAsString(final DownloadRequest<String> whereWhat) {
        // A null request is ignored and no callback fires.
        if (whereWhat != null) {
            downloadAsBytes(new DownloadRequest<byte[]>(whereWhat.getUrl(), new DownloadCallback<byte[]>() {

                @Override
                public void onSuccess(byte[] b) {
                    whereWhat.getCallback().onSuccess(StandardByteProcessing.getString(b));
                }

                @Override
                public void onFailure(Exception e) {
                    whereWhat.getCallback().onFailure(e);
                }
            }));
        }
    }

    /** Attempt to fetch the data from the indicated URL and return it as a
     * <code>byte[]</code>. The header date, expiry date, encoded salt and
     * signature are taken from the response headers. A <code>byte[0]</code>
     * will be returned if an {@link Exception} occurs
     *
     * @param where
     *            - the URL to download
     * @return - the byte array representation of the data pointed to by
     *         <code>where
     * </code> */
    private byte[] doRawBlockingDownload(URL where) {
        byte[] toReturn;

        if (where != null) {
            try {
                URLConnection connection = where.openConnection();
                // May be -1 when the server sends no length; it is passed on unchanged to
                // getDataFromInputStream.
                int length = connection.getContentLength();
                InputStream is = connection.getInputStream();
                // Headers are parsed before the body is read, so a later body failure returns
                // byte[0] after these fields are already updated.
                String uTime = connection.getHeaderField("uTimeSeconds");

                if (uTime != null) {
                    // A non-numeric value throws NumberFormatException, caught below, leaving
                    // every metadata field from the previous download.
                    setHeaderDate(Long.valueOf(uTime));
                } else {
                    setHeaderDate(0l);
                }

                // This local shadows the static field; the raw value, even null, is stored before
                // decoding.
                String encodedSanitizedSalt = connection.getHeaderField("uTimeSecondsSalt");
                setEncodedSanitizedSalt(encodedSanitizedSalt);

                if (encodedSanitizedSalt != null) {
                    // The salt header decodes to UTF-8 text holding the expiry as a long.
                    String decodedSalt = new String(TUConversions.decode(encodedSanitizedSalt), "UTF-8");
                    setExpiryDate(Long.valueOf(decodedSalt));
                } else {
                    setExpiryDate(0l);
                }

                String signature0 = connection.getHeaderField("Signature0");
                String signature1 = connection.getHeaderField("Signature1");
                String signature2 = connection.getHeaderField("Signature2");
                String signature3 = connection.getHeaderField("Signature3");

                // All four parts are required, joined as Signature0 through Signature3.
                if (signature0 != null && signature1 != null && signature2 != null && signature3 != null) {
                    setSignature(signature0 + signature1 + signature2 + signature3);
                } else {
                    setSignature("");
                }

                toReturn = StandardByteProcessing.getDataFromInputStream(is, length);
            } catch (IOException e) {

                // Any failure, I/O or otherwise, yields an empty array instead of an exception.
                toReturn = new byte[0];
            } catch (Exception e) {
                toReturn = new byte[0];
            }
        } else {
            // A null URL leaves all metadata fields untouched.
            toReturn = new byte[0];
        }
        return toReturn;
    }

    @Override
    public long getHeaderDate() {
        return headerDate;
    }

    /**
     * Static setters, so each download overwrites the values seen through every instance.
     */
    private final static void setHeaderDate(long headerDate) {
        TUDownloaderImpl.headerDate = headerDate;
    }

    @Override
    public long getExpiryDate() {
        return expiryDate;
    }

    private final static void setExpiryDate(long expiryDate) {
        TUDownloaderImpl.expiryDate = expiryDate;
    }

    @Override
    public String getEncodedSanitizedSalt() {
        return encodedSanitizedSalt;
    }

    protected final static void setEncodedSanitizedSalt(String encodedSanitizedSalt) {
        TUDownloaderImpl.encodedSanitizedSalt = encodedSanitizedSalt;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    private final static void setSignature(String signature) {
        TUDownloaderImpl.signature = signature;
    }

}
