/*
 * Wraps an HttpsURLConnection so each request is measured. Every public method delegates to the
 * inner connection. A RequestTracker is attached before calls that may connect, records the
 * response headers once through reportResponse, and is finished when content is read, when the
 * connection is disconnected, or when an IOException occurs. When the SDK's SslAccelerator
 * terminates the host, its socket factory is installed and later app factories are refused. In
 * that mode, an SSLException or a 503 disables the accelerator. IOExceptions are rethrown
 * unchanged through handleIOException, even from methods that do not declare them.
 */
package com.mireto.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public final class CFHttpsConnection extends HttpsURLConnection {
  /**
   * Uses the simple name of HttpsURLConnection rather than of this class, so log lines are tagged
   * HttpsURLConnection.
   */
  public static final String TAG = HttpsURLConnection.class.getSimpleName();
  public final CFMobileSdk sdk;
  public HttpsURLConnection connection;
  /**
   * Created in each constructor and marked tracked. It is also handed to the tracking streams, so
   * they report into the same record.
   */
  public RequestTracker tracker = null;
  /**
   * Created on the first getOutputStream call and returned by every later one.
   */
  public TrackingOutputStream trackingOutput = null;
  /**
   * Created on the first successful getInputStream call and returned by every later one.
   */
  public TrackingInputStream trackingInput = null;
  /**
   * Set when the accelerator's socket factory was installed. It makes SSL errors and 503 responses
   * disable the accelerator, and it makes setSSLSocketFactory ignore the app's factory.
   */
  public boolean sslPinned = false;
  /**
   * Limits reportResponse to a single header read per connection.
   */
  public boolean responseReported = false;

  /**
   * Tracked as request type 2 with no request data. The inner connection goes through the first
   * proxy the default ProxySelector picks. If picking or opening throws, for example on a bad URI
   * or an empty proxy list, it is opened with no explicit proxy instead.
   */
  public CFHttpsConnection(URL url, URLStreamHandler handler, CFMobileSdk sdk) throws IOException {
    super(url);
    this.sdk = sdk;
    this.tracker = new RequestTracker(this.sdk, 2, null);
    this.tracker.setUrl(url);
    this.tracker.tracked = true;

    // The three-argument URL constructor makes handler open the inner connection, rather than the
    // handler that url was built with.
    URL copy = new URL(null, url.toString(), handler);
    Proxy proxy;
    try {
      proxy = ProxySelector.getDefault().select(url.toURI()).get(0);
      this.connection = (HttpsURLConnection) copy.openConnection(proxy);
    } catch (Exception e) {
      this.connection = (HttpsURLConnection) copy.openConnection();
    }

    // Only a non-null factory pins the connection. Without one, the inner connection keeps its own
    // factory and SSL errors get no special handling.
    SslAccelerator accelerator = this.sdk.sslAccelerator;
    if (accelerator != null && accelerator.shouldTerminate(url.getHost())) {
      SSLSocketFactory factory = accelerator.getSocketFactory();
      if (factory != null) {
        this.connection.setSSLSocketFactory(factory);
        this.sslPinned = true;
      }
    }
  }

  /**
   * Wraps a connection that already exists, so no proxy selection happens. The caller's type and
   * requestData go to the tracker unchanged.
   */
  public CFHttpsConnection(URL url, HttpsURLConnection connection, CFMobileSdk sdk, int type, String requestData) {
    super(url);
    this.sdk = sdk;
    this.tracker = new RequestTracker(this.sdk, type, requestData);
    this.tracker.setUrl(url);
    this.tracker.tracked = true;
    this.connection = connection;
    SslAccelerator accelerator = this.sdk.sslAccelerator;
    if (accelerator != null && accelerator.shouldTerminate(url.getHost())) {
      SSLSocketFactory factory = accelerator.getSocketFactory();
      if (factory != null) {
        this.connection.setSSLSocketFactory(factory);
        this.sslPinned = true;
      }
    }
  }

  // Records the failure, then rethrows the exception without declaring it
  public final void handleIOException(IOException exception) {
    // The steps run in order: the failure is recorded, any headers already available are reported,
    // and then the tracker is finished, so the record is complete before the exception leaves.
    // Every throwable from this block is rethrown, so the method never returns normally, and the
    // return statements after its calls are never reached.
    try {
      this.tracker.recordFailure(exception);
      this.reportResponse();
      this.tracker.finish();
      throw exception;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public final void clearSslState() {
    SslAccelerator sslAccelerator = this.sdk.sslAccelerator;
    if (sslAccelerator != null) {
      sslAccelerator.disable();
    }
  }

  public final void reportResponse() {
    // The flag is set before the headers are read, so a failed read is not retried and later calls
    // return at once. Exceptions during reporting are dropped, so they do not affect the app's
    // request.
    if (!this.responseReported) {
      this.responseReported = true;

      try {
        // Connections that bypass the proxy are reported as method 1
        int method = !this.usingProxy() ? 1 : this.connection.getHeaderFieldInt("CF-CPX-Method", 0);
        this.tracker.recordResponse(this.connection.getHeaderField("CF-RAY"),
            this.connection.getHeaderField("CF-Cache-Status"), this.connection.getResponseCode(),
            method, this.usingProxy());
        // The size is estimated from the string form of the header map in the platform charset,
        // not from bytes on the wire. For example, a map printing as {A=[b]} counts 7 bytes.
        this.tracker.responseBytes = this.connection.getHeaderFields().toString().getBytes().length;
      } catch (Exception ex) {
        return;
      }
    }
  }

  public void connect() {
    try {
      // Attaching before connect lets the tracker see the connection from its start. On a pinned
      // connection, an SSLException first disables the accelerator through clearSslState; then,
      // like any IOException, it is recorded and rethrown.
      this.tracker.attach(this.connection);
      this.connection.connect();
    } catch (SSLException e) {
      if (this.sslPinned) {
        SdkLogger.logError(TAG, "Connect SSLException", e);
        this.clearSslState();
      }

      this.handleIOException(e);
    } catch (IOException e) {
      this.handleIOException(e);
    }

  }

  public void addRequestProperty(String feild, String newValue) {
    this.connection.addRequestProperty(feild, newValue);
  }

  public void disconnect() {
    // The tracker is finished before the inner connection is disconnected.
    this.tracker.finish();
    this.connection.disconnect();
  }

  public boolean getAllowUserInteraction() {
    return this.connection.getAllowUserInteraction();
  }

  public String getCipherSuite() {
    return this.connection.getCipherSuite();
  }

  public int getConnectTimeout() {
    return this.connection.getConnectTimeout();
  }

  public Object getContent() {
    try {
      // finish runs only after content is read successfully; on failure, handleIOException
      // finishes the tracker instead.
      Object content = this.connection.getContent();
      this.tracker.finish();
      return content;
    } catch (SSLException e) {
      if (this.sslPinned) {
        SdkLogger.logError(TAG, "getContent SSLException", e);
        this.clearSslState();
      }

      this.handleIOException(e);
    } catch (IOException e) {
      this.handleIOException(e);
    }
    return null;
  }

  public Object getContent(Class[] classes) {
    try {
      Object content = this.connection.getContent(classes);
      this.tracker.finish();
      return content;
    } catch (SSLException e) {
      if (this.sslPinned) {
        SdkLogger.logError(TAG, "getContent SSLException", e);
        this.clearSslState();
      }

      this.handleIOException(e);
    } catch (IOException e) {
      this.handleIOException(e);
    }
    return null;
  }

  public String getContentEncoding() {
    return this.connection.getContentEncoding();
  }

  public int getContentLength() {
    return this.connection.getContentLength();
  }

  public String getContentType() {
    return this.connection.getContentType();
  }

  public long getDate() {
    return this.connection.getDate();
  }

  public boolean getDefaultUseCaches() {
    return this.connection.getDefaultUseCaches();
  }

  public boolean getDoInput() {
    return this.connection.getDoInput();
  }

  public boolean getDoOutput() {
    return this.connection.getDoOutput();
  }

  public InputStream getErrorStream() {
    // Reading the error stream or headers can connect implicitly, so the tracker is attached
    // first. These calls do not report the response themselves.
    this.tracker.attach(this.connection);
    return this.connection.getErrorStream();
  }

  public long getExpiration() {
    return this.connection.getExpiration();
  }

  public String getHeaderField(int position) {
    this.tracker.attach(this.connection);
    return this.connection.getHeaderField(position);
  }

  public String getHeaderField(String name) {
    this.tracker.attach(this.connection);
    return this.connection.getHeaderField(name);
  }

  public long getHeaderFieldDate(String name, long Default) {
    this.tracker.attach(this.connection);
    return this.connection.getHeaderFieldDate(name, Default);
  }

  public int getHeaderFieldInt(String name, int Default) {
    this.tracker.attach(this.connection);
    return this.connection.getHeaderFieldInt(name, Default);
  }

  public String getHeaderFieldKey(int posn) {
    this.tracker.attach(this.connection);
    return this.connection.getHeaderFieldKey(posn);
  }

  public Map<String, List<String>> getHeaderFields() {
    this.tracker.attach(this.connection);
    return this.connection.getHeaderFields();
  }

  public HostnameVerifier getHostnameVerifier() {
    return this.connection.getHostnameVerifier();
  }

  public long getIfModifiedSince() {
    return this.connection.getIfModifiedSince();
  }

  public InputStream getInputStream() {
    try {
      // The inner stream is wrapped only once. The response is reported right after it opens,
      // because the headers exist by then.
      if (this.trackingInput == null) {
        this.tracker.attach(this.connection);
        this.trackingInput = new TrackingInputStream(this.connection.getInputStream(), this.tracker);
        this.reportResponse();
      }
    } catch (SSLException e) {
      if (this.sslPinned) {
        SdkLogger.logError(TAG, "getInputStream SSLException", e);
        this.clearSslState();
      }

      this.handleIOException(e);
    } catch (IOException e) {
      this.handleIOException(e);
    }

    return this.trackingInput;
  }

  public boolean getInstanceFollowRedirects() {
    return this.connection.getInstanceFollowRedirects();
  }

  public long getLastModified() {
    // Reading this header can send the request, so the response is reported after it.
    long lastModified = this.connection.getLastModified();
    this.reportResponse();
    return lastModified;
  }

  public Certificate[] getLocalCertificates() {
    return this.connection.getLocalCertificates();
  }

  public Principal getLocalPrincipal() {
    return this.connection.getLocalPrincipal();
  }

  public OutputStream getOutputStream() {
    try {
      // Unlike in getInputStream, attach runs on every call, but the inner stream is wrapped only
      // the first time.
      this.tracker.attach(this.connection);
      if (this.trackingOutput == null) {
        this.trackingOutput = new TrackingOutputStream(this.connection.getOutputStream(), this.tracker);
      }
    } catch (SSLException e) {
      if (this.sslPinned) {
        SdkLogger.logError(TAG, "getOutputStream SSLException", e);
        this.clearSslState();
      }

      this.handleIOException(e);
    } catch (IOException e) {
      this.handleIOException(e);
    }

    return this.trackingOutput;
  }

  public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
    return this.connection.getPeerPrincipal();
  }

  public Permission getPermission() {
    // Only IOException is handled here, with no SSL special case and no tracker attach.
    Permission perm = null;

    try {
      perm = this.connection.getPermission();
    } catch (IOException e) {
      this.handleIOException(e);
    }

    return perm;
  }

  public int getReadTimeout() {
    return this.connection.getReadTimeout();
  }

  public String getRequestMethod() {
    return this.connection.getRequestMethod();
  }

  public Map<String, List<String>> getRequestProperties() {
    return this.connection.getRequestProperties();
  }

  public String getRequestProperty(String field) {
    return this.connection.getRequestProperty(field);
  }

  public int getResponseCode() {
    int code;
    try {
      this.tracker.attach(this.connection);
      code = this.connection.getResponseCode();
      this.reportResponse();
    } catch (SSLException e) {
      if (this.sslPinned) {
        SdkLogger.logError(TAG, "getResponseCode SSLException", e);
        this.clearSslState();
      }

      this.handleIOException(e);
      return -1;
    } catch (IOException e) {
      this.handleIOException(e);
      return -1;
    }

    // On a pinned connection, a 503 also disables the accelerator, but the 503 is still returned.
    // For example, a pinned request answered with 503 turns termination off, while a 200 leaves it
    // on.
    if (this.sslPinned && code == 503) {
      this.clearSslState();
    }

    return code;
  }

  public String getResponseMessage() throws IOException {
    // An exception here goes straight to the caller, without a failure record in the tracker.
    String httpMsg = this.connection.getResponseMessage();
    this.reportResponse();
    return httpMsg;
  }

  public SSLSocketFactory getSSLSocketFactory() {
    return this.connection.getSSLSocketFactory();
  }

  public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
    return this.connection.getServerCertificates();
  }

  public URL getURL() {
    return this.connection.getURL();
  }

  public boolean getUseCaches() {
    return this.connection.getUseCaches();
  }

  public void setAllowUserInteraction(boolean user) {
    this.connection.setAllowUserInteraction(user);
  }

  public void setChunkedStreamingMode(int val) {
    this.connection.setChunkedStreamingMode(val);
  }

  public void setConnectTimeout(int time) {
    this.connection.setConnectTimeout(time);
  }

  public void setDefaultUseCaches(boolean userCaches) {
    this.connection.setDefaultUseCaches(userCaches);
  }

  public void setDoInput(boolean intpu) {
    this.connection.setDoInput(intpu);
  }

  public void setDoOutput(boolean output) {
    this.connection.setDoOutput(output);
  }

  public void setFixedLengthStreamingMode(int contentLength) {
    this.connection.setFixedLengthStreamingMode(contentLength);
  }

  public void setFixedLengthStreamingMode(long contentLength) {
    this.connection.setFixedLengthStreamingMode(contentLength);
  }

  public void setHostnameVerifier(HostnameVerifier onverifier) {
    this.connection.setHostnameVerifier(onverifier);
  }

  public void setIfModifiedSince(long timeStamp) {
    this.connection.setIfModifiedSince(timeStamp);
  }

  public void setInstanceFollowRedirects(boolean followRedirects) {
    this.connection.setInstanceFollowRedirects(followRedirects);
  }

  public void setReadTimeout(int connTimeout) {
    this.connection.setReadTimeout(connTimeout);
  }

  public void setRequestMethod(String method) throws ProtocolException {
    this.connection.setRequestMethod(method);
  }

  public void setRequestProperty(String field, String newValue) {
    this.connection.setRequestProperty(field, newValue);
  }

  public void setSSLSocketFactory(SSLSocketFactory socketFactory) {
    // While pinned, the app's factory is logged by class name and dropped, so the accelerator's
    // factory stays in place.
    if (this.sslPinned) {
      SdkLogger.logError(TAG, "Skipping app SSLSocketFactory: " + socketFactory.getClass().getSimpleName());
    } else {
      this.connection.setSSLSocketFactory(socketFactory);
    }

  }

  public void setUseCaches(boolean useCaches) {
    this.connection.setUseCaches(useCaches);
  }

  public String toString() {
    return this.connection.toString();
  }

  /**
   * reportResponse uses this result both to choose the method and as the proxy flag.
   */
  public boolean usingProxy() {
    return this.connection.usingProxy();
  }

  /**
   * The cast to T is erased at run time, so thrown leaves unchanged and callers need not declare
   * checked exceptions. The RuntimeException return type only lets callers write throw
   * sneakyThrow(...).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
