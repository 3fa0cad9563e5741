/*
 * Supplies fixed SDK settings: the metrics and config endpoint URLs, 10000 ms connect and read
 * timeouts, and the platform name. Every getter is static and returns a constant, so the shared
 * instance holds no state.
 */
package com.mireto.sdk;

public final class SdkConfig {

  public static SdkConfig instance = new SdkConfig();

  public static SdkConfig getInstance() {
    return instance;
  }

  public static String getMetricsInitializationUrl() {
    return "https://metrics.sdk.example/perf/v2/initialization";
  }

  public static String getMetricsRequestsUrl() {
    return "https://metrics.sdk.example/perf/v2/requests";
  }

  public static String getConfigInitUrl() {
    return "https://config.sdk.example/v1/sdk/init";
  }

  public static int getConnectTimeout() {
    return 10000;
  }

  public static int getReadTimeout() {
    return 10000;
  }

  public static String getPlatform() {
    return "android";
  }
}
