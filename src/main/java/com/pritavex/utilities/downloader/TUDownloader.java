package com.pritavex.utilities.downloader;

import java.net.URL;

public interface TUDownloader {

    /** Blocking call that returns the results of downloading a URL as a
     * {@link byte[]} In the event of an encountered exception a valid
     * <code>byte[0]</code> is returned.
     *
     * @param where
     *            - the URL to download
     * @return - the result of the download as a <code>byte[]</code> */
    public abstract byte[] downloadAsBytes(URL where);

    /** Blocking call that returns the results of downloading a URL as a
     * {@link String}.
     *
     * @param where
     *            - the URL to download
     * @return - the result of the download as a <code>String</code> */
    public abstract String downloadAsString(URL where);

    /**
     * These are non-blocking variants: the result goes to the request's callback instead of being
     * returned.
     */
    public abstract void downloadAsBytes(DownloadRequest<byte[]> whereWhat);

    public abstract void downloadAsString(DownloadRequest<String> whereWhat);

    /**
     * These values come from the response headers of the most recent download.
     */
    public long getHeaderDate();

    public long getExpiryDate();

    public String getEncodedSanitizedSalt();

    public String getSignature();
}
