/*
 * Java side of the native cproxy library. A static block loads the library once and sets
 * libraryLoaded, and each wrapper calls its native method only when that flag is set, returning a
 * fallback otherwise (-2 for most int results). One shared instance, set through setInstance,
 * holds the proxy state, the ProxyRouter and the MetricsListener. startProxy restarts the native
 * proxy and points the router at the encoded port. reportMetrics and reportSuspended2 pass data to
 * the native side first, then forward metrics to the listener, register a method name, or report a
 * native failure and reset the SDK.
 */
package com.mireto.cproxy;

import com.mireto.sdk.CFMobileSdk;
import com.mireto.sdk.InitMetricsStore;
import com.mireto.sdk.MetricsListener;
import com.mireto.sdk.ProxyPortEncoder;
import com.mireto.sdk.ProxyRouter;
import com.mireto.sdk.SdkLogger;

public class CProxyJNI {
  /**
   * Shared instance returned by getInstance. reportMetrics reads it for every type other than
   * Integer.MAX_VALUE, so setInstance must have run before such metrics arrive.
   */
  public static CProxyJNI instance;
  public volatile boolean running;
  public boolean reporting;
  /**
   * Router that startProxy switches off and re-points; it must be assigned before startProxy is
   * called.
   */
  public ProxyRouter proxySettings;
  public MetricsListener listener;
  public boolean connected;
  public boolean enabled;
  public boolean sslReady;
  /**
   * Set only in the static block, and only after loadLibrary succeeds; every wrapper below checks
   * it before calling native code.
   */
  public static boolean libraryLoaded;
  public boolean debugLogging;
  public boolean sslRequired;
  public int status;
  // Proxy options last sent by CFMobileSdk.configureProxy (ids 2, 3, 4, 13 and 102).
  public boolean keepAliveEnabled;
  public boolean dnsCachingEnabled;
  public boolean option4Enabled;
  public boolean option13Enabled;
  public int option102Value;
  /**
   * Value of string option 11 while SSL termination is on. The native library that reads it is
   * not in the tree, so this value is not known from it.
   */
  public static final String SSL_OPTION_VALUE = "ssl";

  /**
   * Starts disconnected and not running, with enabled and sslReady set and debug logging off.
   * Because of this, reportMetrics forwards nothing to the listener until debugLogging is turned
   * on.
   */
  public CProxyJNI() {
    this.running = false;
    this.reporting = false;
    this.connected = false;
    this.enabled = true;
    this.sslReady = true;
    this.debugLogging = false;
    this.sslRequired = false;
    this.status = -1;
  }

  public final void setListener(MetricsListener listener) {
    this.listener = listener;
  }

  /**
   * Returns -2 without touching native code when the library failed to load. getPortSafe,
   * initSafe, enableSslSafe and disableSslSafe use the same sentinel.
   */
  public static int setValueSafe(int key, int value) {
    return libraryLoaded ? setValue(key, value) : -2;
  }

  public static int getPortSafe() {
    return libraryLoaded ? getPort() : -2;
  }

  /**
   * Runs both reporting paths once with marker values. Integer.MIN_VALUE is not MAX_VALUE, so
   * reportMetrics takes the listener branch, where a num_loaded of -1 keeps the listener from
   * being called. The array lengths 7, 8, 6 and 12 match the highest indices reportMetrics reads.
   * The DUMMY_REQUEST_JSONDATA message then makes reportSuspended2 register a method name instead
   * of reporting an error.
   */
  public static void callThrough() {
    reportMetrics(-2147483648, "sct", -1, "sct2", -1, -1, new long[]{-1L, 0L, 1L, 2L, 3L, 4L, 5L},
        new long[]{-1L, 0L, 1L, 2L, 3L, 4L, 5L, 6L}, new long[]{-1L, 0L, 1L, 2L, 3L, 4L},
        new long[]{-1L, 0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L},
        "DUMMY_REQUEST_JSONDATA");
    reportSuspended2("DUMMY_REQUEST_JSONDATA", "call_through");
  }

  public static int initSafe() {
    return libraryLoaded ? init() : -2;
  }

  public static void shutdownSafe() {
    if (libraryLoaded) {
      shutdown();
    }
  }

  public static void setDeviceInfo(int networkType, int subType, int state, int metered) {
    if (libraryLoaded) {
      setDeviceNetworkInfo(networkType, subType, state, metered);
    }
  }

  /**
   * A null value sets integer option 5 to 1, and any other string goes to string option 10.
   * Exceptions from these calls are swallowed and never reach the caller.
   */
  public static void setProxyChange(String data) {
    try {
      if (data == null) {
        setValueSafe(5, 1);
        return;
      }

      setStringSafe(10, data);
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Always hands the data to the native placeholder first. A type of Integer.MAX_VALUE is a
   * registration request. Any other type is a metrics report, which reaches the listener only when
   * debugLogging is on, a listener is set and num_loaded is positive. startReport, mobileNet,
   * stats and tls must then hold at least 7, 8, 6 and 12 entries, since indices up to 6, 7, 5 and
   * 11 are read.
   */
  public static void reportMetrics(int type, String hostname, int num_urls, String node,
      int mobile, int num_loaded, long[] startReport, long[] mobileNet, long[] stats, long[] tls,
      String wpad) {
    if (libraryLoaded) {
      reportMetricsPlaceholder(type, hostname, num_urls, node, mobile, num_loaded, startReport,
          mobileNet, stats, tls, wpad);
    }
    CProxyJNI iface;
    String className;
    if (type == Integer.MAX_VALUE) {
      // Hands the native side the name of the calling method in this class
      className = CProxyJNI.class.getName();
      // The walk starts at the innermost frame and stops at the first frame whose class is this
      // class, so at most one name is registered per call. If no frame matches, nothing is
      // registered.
      StackTraceElement[] stackTrace;
      int length = (stackTrace = Thread.currentThread().getStackTrace()).length;

      for (int index = 0; index < length; ++index) {
        StackTraceElement element = stackTrace[index];
        if (element.getClassName().equals(CProxyJNI.class.getName())) {
          String methodName = element.getMethodName();
          if (libraryLoaded) {
            setReportMetricsInfo(className, methodName);
          }
          return;
        }
      }
    } else {
      iface = getInstance();
      if (iface.debugLogging && iface.getListener() != null && num_loaded > 0) {
        new StringBuilder("HOST: ").append(hostname).append(", URL: ").append(node)
            .append("\nMETHOD: ").append(mobile).append("\nTMVALUES: ").append(startReport[0])
            .append(", ").append(startReport[1]).append(", ").append(startReport[2])
            .append(", ").append(startReport[3]).append(", ").append(startReport[4])
            .append(", ").append(startReport[5]).append(", ").append(startReport[6]).append("\nTRVALUES: ")
            .append(mobileNet[0]).append(", ").append(mobileNet[1]).append(", ").append(mobileNet[2])
            .append(", ").append(mobileNet[3]).append(", ").append(mobileNet[4]).append(", ")
            .append(mobileNet[5]).append(", ").append(mobileNet[6]).append(", ").append(mobileNet[7])
            .append("\nSSLVALUES: ").append(tls[0]).append(", ").append(tls[1]).append(", ")
            .append(tls[2]).append(", ").append(tls[3]).append(", ").append(tls[4]).append(", ")
            .append(tls[5]).append(", ").append(tls[6]).append(", ").append(tls[7]).append(", ")
            .append(tls[8]).append(", ").append(tls[9]).append(", ").append(tls[10]).append(", ")
            .append(tls[11]).append("\nSTATUS_CODES: ").append(stats[0]).append(", ").append(stats[1])
            .append(", ").append(stats[2]).append(", ").append(stats[3]).append(", ")
            .append(stats[4]).append(", ").append(stats[5]).append("\n----------------");
        iface.getListener().onMetrics(hostname, node, mobile, num_loaded, startReport, mobileNet, stats, tls, wpad);
      }
    }
  }

  /**
   * message must not be null, because it is compared right after the native call. Either DUMMY
   * marker only registers a method name with the native side. Any other message is reported as a
   * CPX_INIT_ERROR event, with info attached, and then the SDK is reset.
   */
  public static void reportSuspended2(String message, String info) {
    if (libraryLoaded) {
      reportSuspendedPlaceholder(message, info);
    }
    if (message.equalsIgnoreCase("DUMMY_SUSPENDED_MESSAGE") || message
        .equalsIgnoreCase("DUMMY_REQUEST_JSONDATA")) {
      // Hands the native side the name of the calling method in this class
      String className = CProxyJNI.class.getName();
      StackTraceElement[] stackTrace;
      int length = (stackTrace = Thread.currentThread().getStackTrace()).length;
      for (int index = 0; index < length; ++index) {
        StackTraceElement element = stackTrace[index];
        if (element.getClassName().equals(CProxyJNI.class.getName())) {
          String methodName = element.getMethodName();
          if (libraryLoaded) {
            setReportSuspendedInfo(className, methodName);
          }
          return;
        }
      }
    } else {
      new StringBuilder("CPX reportSuspended: ").append(message).append(" ,info: ").append(info);
      CFMobileSdk.getInstance().reportEvent("reportSuspended()\n message: " + message + "\ncproxyinfo: "
          + info, InitMetricsStore.InitErrorType.CPX_INIT_ERROR);
      CFMobileSdk.getInstance().reset();
    }
  }

  /**
   * servers must be non-null. An empty array leaves the native server list alone, and a time of
   * zero or less is not sent, so either part can be updated on its own.
   */
  public static void setServers(String[] servers, long time) {
    if (servers.length > 0 && libraryLoaded) {
      setServerList(servers);
    }

    if (time > 0L && libraryLoaded) {
      setServerTime(time);
    }
  }

  /**
   * Yields false when the library is missing, the same result as a native refusal.
   */
  public static boolean setTlsProxyList(String[] servers) {
    return libraryLoaded && setTLSProxyList(servers);
  }

  /**
   * servers is the comma-separated list from NetworkUtils.getDnsServers2, or null.
   */
  public static void setDnsServers(String servers) {
    if (libraryLoaded) {
      setDNSServers(servers);
    }
  }

  public static void setStringSafe(int key, String value) {
    if (libraryLoaded) {
      setString(key, value);
    }
  }

  /**
   * Returns null when the library is missing; otherwise the arguments go through in order, with
   * null in the fourth native position.
   */
  public static String[] generateCertificates(String[] hosts, String name, String password, String comment) {
    return libraryLoaded ? genKeysAndCerts(hosts, name, password, null, comment) : null;
  }

  public static int enableSslSafe(String keyFile, String certFile) {
    return libraryLoaded ? enableSSL(keyFile, certFile) : -2;
  }

  public static int disableSslSafe() {
    return libraryLoaded ? disableSSL() : -2;
  }

  /**
   * Unlike the other int wrappers, this falls back to 4 rather than -2, and it always asks the
   * native check for type 0.
   */
  public static int checkSafe() {
    return libraryLoaded ? check(0) : 4;
  }

  /**
   * Routing is turned off before the native proxy is shut down and re-initialized, and it is
   * turned back on only when init returns 0 or 1. It is then pointed at getPortSafe's port as
   * encoded by ProxyPortEncoder. A failed init, including the -2 for a missing library, leaves
   * routing off. Any exception, such as one from an unset proxySettings, is reported to the SDK
   * and yields false.
   */
  public final boolean startProxy() {
    boolean started;
    try {
      this.proxySettings.setEnabled(false);
      CProxyJNI.shutdownSafe();
      int result = CProxyJNI.initSafe();
      this.connected = result == 0 || result == 1;
      if (this.connected) {
        this.proxySettings.setProxy(ProxyPortEncoder.encode(CProxyJNI.getPortSafe()));
        this.proxySettings.setEnabled(true);
      }

      started = this.connected;
    } catch (Exception e) {
      CFMobileSdk.getInstance().reportError(CProxyJNI.class, e);
      started = false;
    }

    return started;
  }

  public final MetricsListener getListener() {
    return this.listener;
  }

  static {
    // If loading fails, libraryLoaded stays false and the throwable is logged rather than
    // rethrown, so the class still loads and every wrapper falls back.
    try {
      System.loadLibrary("cproxy");
      libraryLoaded = true;
    } catch (Throwable th) {
      SdkLogger.logError("Initialization", "JNI unable to load. CFMobile does not support this device.");
      new StringBuilder("JNI throwable: ").append(th);
    }
    // 3600000 ms is one hour.
    serverTimeoutMs = 3600000;
  }

  public static CProxyJNI getInstance() {
    return instance;
  }

  public static void setInstance(CProxyJNI instance) {
    CProxyJNI.instance = instance;
  }

  /**
   * startProxy reads this result and treats 0 or 1 as connected.
   */
  public static native int init();
  public static native int shutdown();
  public static native void setReportMetricsInfo(String className, String methodName);
  public static native void reportMetricsPlaceholder(int code, String status, int len, String report,
      int mobile, int port, long[] trUs, long[] netUs, long[] tlsUs, long[] sumUs, String wpad);
  public static native void setReportSuspendedInfo(String className, String methodName);
  public static native void reportSuspendedPlaceholder(String message, String cproxyInfo);
  public static native void setServerTime(long timeMs);
  public static native boolean setServerList(String[] servers);
  public static native int check(int type);
  public static native void setClientKey(String clientKeyStr);

  public static native void setDebuglogFile(String debugFileName);
  public static native void setSyslogFile(String syslogFileName);

  public static native boolean setTLSProxyList(String[] servers);
  public static native void setDNSServers(String dnsServers);
  public static native void setDeviceNetworkInfo(int connectionType, int networkType, int roaming, int metered);
  public static native void refreshListener();
  public static native String[] genKeysAndCerts(String[] hosts, String basepath, String org, String days_valid, String country);
  public static native int getValueByString(int key, String hostname);
  public static native void setString(int key, String value);
  public static native int setValue(int key, int value);
  /**
   * startProxy passes this port through ProxyPortEncoder.encode into the ProxyRouter.
   */
  public static native int getPort();
  public static native int enableSSL(String certFile, String keyFile);
  public static native int disableSSL();

  public static int serverTimeoutMs;
}
