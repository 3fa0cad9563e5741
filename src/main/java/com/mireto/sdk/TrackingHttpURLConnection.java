/*
 * Wraps a delegate HttpURLConnection so each call is forwarded to it while a RequestTracker built
 * in the constructor is fed along the way. Calls that open the exchange or read headers first
 * attach the delegate to the tracker. Calls that produce a response run recordResponse, which the
 * finished flag limits to one run. The streams are wrapped so byte counts and end of stream reach
 * the tracker. IOExceptions from the delegate go through reportFailure, which records them,
 * finishes the tracker and rethrows them unchecked, so the overridden methods can drop their
 * throws clauses.
 */
package com.mireto.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.util.List;
import java.util.Map;

// This class wraps HttpURLConnections so that calls going over the network can be tracked.
public final class TrackingHttpURLConnection extends HttpURLConnection {
  /**
   * The connection that does the real network work. It is either passed in or opened by the second
   * constructor through the given handler.
   */
  public HttpURLConnection delegate;
  public RequestTracker tracker = null;
  /**
   * Both stream fields are cached so repeated calls hand back the same wrapper instead of wrapping
   * again.
   */
  public TrackingOutputStream outputStream = null;
  public TrackingInputStream inputStream = null;
  /**
   * Set on the first recordResponse call and never cleared, so response data is recorded at most
   * once per connection.
   */
  public boolean finished = false;

  /**
   * Uses a connection the caller already opened. The port and ip values go straight to the
   * tracker.
   */
  public TrackingHttpURLConnection(URL url, HttpURLConnection delegate, CFMobileSdk cfMobileSdk, int port, String ip) {
    super(url);
    tracker = new RequestTracker(cfMobileSdk, port, ip);
    tracker.setUrl(url);
    this.delegate = delegate;
  }

  /**
   * Opens the delegate itself from url, routed through handler. The tracker gets port 2 and no ip.
   */
  public TrackingHttpURLConnection(URL url, URLStreamHandler handler, CFMobileSdk cfMobileSdk) throws IOException {
    super(url);

    tracker = new RequestTracker(cfMobileSdk, 2, null);
    tracker.setUrl(url);

    // Build the URL with a null context so that the given handler is used.
    URL newUrl = new URL(null, url.toString(), handler);

    // Any failure while picking a proxy falls back to a plain openConnection. That covers a null
    // default selector, a URL that is not a valid URI, or an empty proxy list.
    try {
      // Pass the proxy through the Java API.
      Proxy proxy = (Proxy)ProxySelector.getDefault().select(url.toURI()).get(0);
      // Only the first entry of the selector's list is used. A direct route comes back as
      // Proxy.NO_PROXY, which openConnection(proxy) accepts.
      this.delegate = (HttpURLConnection)newUrl.openConnection(proxy);
    }
    catch (Exception e) {
      this.delegate = (HttpURLConnection)newUrl.openConnection();
    }
  }

  /**
   * Reads the ray, cache status and response code headers from the delegate. cacheMethod is 1
   * unless a proxy is in use; then it comes from CF-CPX-Method, with getHeaderFieldInt giving 0
   * when that header is missing or not a number.
   */
  public final void recordResponse() {
    if (finished) {
      return;
    }
    finished = true;
    try {
      int cacheMethod = 1;
      if (usingProxy()) {
        cacheMethod = delegate.getHeaderFieldInt("CF-CPX-Method", 0);
      }
      tracker.recordResponse(delegate.getHeaderField("CF-RAY"), delegate.getHeaderField("CF-Cache-Status"), delegate.getResponseCode(), cacheMethod, usingProxy());
      // The byte count is estimated from the printed header map. For example, a map that prints as
      // "{a=[b]}" has 7 characters and gives 7 in the default charset.
      tracker.responseBytes = delegate.getHeaderFields().toString().getBytes().length;
    }
    catch (Exception swallow) {
      // Failures while recording the response are ignored.
    }
  }

  // Records the failure and rethrows the exception without declaring it.
  public final void reportFailure(IOException e) {
    // Recording the failure comes first, then the response; recordResponse swallows its own
    // errors, so finish still runs.
    tracker.recordFailure(e);
    recordResponse();
    tracker.finish();
    // sneakyThrow throws e itself, so nothing is returned. The throw keyword only tells the
    // compiler that control ends here.
    throw TrackingHttpURLConnection.<RuntimeException>sneakyThrow(e);
  }

  /**
   * T is inferred as RuntimeException, so no checked exception is declared. Because the cast is
   * erased, the original throwable leaves unchanged.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  @Override
  public final void addRequestProperty(String field, String newValue) {
    delegate.addRequestProperty(field, newValue);
  }

  @Override
  public final void connect() {
    // The tracker is attached before the connection opens, so a failure during connect is still
    // reported against this request.
    try {
      tracker.attach(delegate);
      delegate.connect();
    }
    catch (IOException e) {
      reportFailure(e);
    }
  }

  @Override
  public final void disconnect() {
    // The tracker is finished before the delegate drops its connection.
    tracker.finish();
    delegate.disconnect();
  }

  @Override
  public final boolean getAllowUserInteraction() {
    return delegate.getAllowUserInteraction();
  }

  @Override
  public final int getConnectTimeout() {
    return delegate.getConnectTimeout();
  }

  @Override
  public final Object getContent() {
    try {
      Object content = delegate.getContent();
      // getContent reads the whole response, so the tracker is finished right after it returns.
      tracker.finish();
      return content;
    }
    catch (IOException e) {
      reportFailure(e);
    }
    // Control never reaches this line because reportFailure always throws. The return is there
    // only because the compiler requires one.
    return null;
  }

  @Override
  @SuppressWarnings("rawtypes")
  public final Object getContent(Class[] types) {
    try {
      Object content = delegate.getContent(types);
      tracker.finish();
      return content;
    }
    catch (IOException e) {
      reportFailure(e);
    }
    return null;
  }

  @Override
  public final String getContentEncoding() {
    return delegate.getContentEncoding();
  }

  @Override
  public final int getContentLength() {
    return delegate.getContentLength();
  }

  @Override
  public final String getContentType() {
    return delegate.getContentType();
  }

  @Override
  public final long getDate() {
    return delegate.getDate();
  }

  @Override
  public final boolean getDefaultUseCaches() {
    return delegate.getDefaultUseCaches();
  }

  @Override
  public final boolean getDoInput() {
    return delegate.getDoInput();
  }

  @Override
  public final boolean getDoOutput() {
    return delegate.getDoOutput();
  }

  @Override
  public final InputStream getErrorStream() {
    // Like the header accessors below, this attaches first so a caller that only reads headers or
    // errors is still tracked.
    tracker.attach(delegate);
    return delegate.getErrorStream();
  }

  @Override
  public final long getExpiration() {
    return delegate.getExpiration();
  }

  @Override
  public final String getHeaderField(int pos) {
    tracker.attach(delegate);
    return delegate.getHeaderField(pos);
  }

  @Override
  public final String getHeaderField(String key) {
    tracker.attach(delegate);
    return delegate.getHeaderField(key);
  }

  @Override
  public final long getHeaderFieldDate(String field, long defaultValue) {
    tracker.attach(delegate);
    return delegate.getHeaderFieldDate(field, defaultValue);
  }

  @Override
  public final int getHeaderFieldInt(String field, int defaultValue) {
    tracker.attach(delegate);
    return delegate.getHeaderFieldInt(field, defaultValue);
  }

  @Override
  public final String getHeaderFieldKey(int position) {
    tracker.attach(delegate);
    return delegate.getHeaderFieldKey(position);
  }

  @Override
  public final Map<String, List<String>> getHeaderFields() {
    tracker.attach(delegate);
    return delegate.getHeaderFields();
  }

  @Override
  public final long getIfModifiedSince() {
    return delegate.getIfModifiedSince();
  }

  @Override
  public final InputStream getInputStream() {
    try {
      // Only the first call attaches, wraps and records. Later calls return the cached wrapper
      // untouched.
      if (inputStream == null) {
        tracker.attach(delegate);
        inputStream = new TrackingInputStream(delegate.getInputStream(), tracker);
        // The response is recorded after the delegate returns the body stream, when its headers
        // are already available.
        recordResponse();
      }
    }
    catch (IOException e) {
      reportFailure(e);
    }
    return inputStream;
  }

  @Override
  public final boolean getInstanceFollowRedirects() {
    return delegate.getInstanceFollowRedirects();
  }

  @Override
  public final long getLastModified() {
    long result = delegate.getLastModified();
    // Records the response after the delegate has fetched the headers that hold this value.
    recordResponse();
    return result;
  }

  @Override
  public final OutputStream getOutputStream() {
    try {
      // Attaches on every call but wraps only once, so output bytes are counted through a single
      // TrackingOutputStream.
      tracker.attach(delegate);
      if (outputStream == null) {
        outputStream = new TrackingOutputStream(delegate.getOutputStream(), tracker);
      }
    }
    catch (IOException e) {
      reportFailure(e);
    }
    return outputStream;
  }

  @Override
  public final Permission getPermission() {
    try {
      return delegate.getPermission();
    }
    catch (IOException e) {
      reportFailure(e);
    }
    return null;
  }

  @Override
  public final int getReadTimeout() {
    return delegate.getReadTimeout();
  }

  @Override
  public final String getRequestMethod() {
    return delegate.getRequestMethod();
  }

  @Override
  public final Map<String, List<String>> getRequestProperties() {
    return delegate.getRequestProperties();
  }

  @Override
  public final String getRequestProperty(String field) {
    return delegate.getRequestProperty(field);
  }

  @Override
  public final int getResponseCode() {
    try {
      tracker.attach(delegate);
      // The delegate's code is read first, so a failure goes to reportFailure before
      // recordResponse reads the code again.
      int result = delegate.getResponseCode();
      recordResponse();
      return result;
    }
    catch (IOException e) {
      reportFailure(e);
    }
    // Like the other trailing returns, this value is never produced, because reportFailure throws.
    return 0;
  }

  @Override
  public final String getResponseMessage() throws IOException {
    String message = delegate.getResponseMessage();
    // Records the response after the delegate has read the status line.
    recordResponse();
    return message;
  }

  @Override
  public final URL getURL() {
    return delegate.getURL();
  }

  @Override
  public final boolean getUseCaches() {
    return delegate.getUseCaches();
  }

  @Override
  public final void setAllowUserInteraction(boolean newValue) {
    delegate.setAllowUserInteraction(newValue);
  }

  @Override
  public final void setChunkedStreamingMode(int chunkLength) {
    delegate.setChunkedStreamingMode(chunkLength);
  }

  @Override
  public final void setConnectTimeout(int timeoutMillis) {
    delegate.setConnectTimeout(timeoutMillis);
  }

  @Override
  public final void setDefaultUseCaches(boolean newValue) {
    delegate.setDefaultUseCaches(newValue);
  }

  @Override
  public final void setDoInput(boolean newValue) {
    delegate.setDoInput(newValue);
  }

  @Override
  public final void setDoOutput(boolean newValue) {
    delegate.setDoOutput(newValue);
  }

  @Override
  public final void setFixedLengthStreamingMode(int contentLength) {
    delegate.setFixedLengthStreamingMode(contentLength);
  }

  // Forwards to the long variant of the delegate.
  @Override
  public final void setFixedLengthStreamingMode(long contentLength) {
    delegate.setFixedLengthStreamingMode(contentLength);
  }

  @Override
  public final void setIfModifiedSince(long newValue) {
    delegate.setIfModifiedSince(newValue);
  }

  @Override
  public final void setInstanceFollowRedirects(boolean followRedirects) {
    delegate.setInstanceFollowRedirects(followRedirects);
  }

  @Override
  public final void setReadTimeout(int timeoutMillis) {
    delegate.setReadTimeout(timeoutMillis);
  }

  @Override
  public final void setRequestMethod(String method) throws ProtocolException {
    delegate.setRequestMethod(method);
  }

  @Override
  public final void setRequestProperty(String field, String newValue) {
    delegate.setRequestProperty(field, newValue);
  }

  @Override
  public final void setUseCaches(boolean newValue) {
    delegate.setUseCaches(newValue);
  }

  @Override
  public final String toString() {
    return delegate.toString();
  }

  @Override
  public final boolean usingProxy() {
    // This result also decides in recordResponse whether cacheMethod comes from a header.
    return delegate.usingProxy();
  }
}
