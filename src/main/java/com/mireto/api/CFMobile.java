/*
 * Validates the arguments of the public entry point and hands initialization to the CFMobileSdk
 * singleton. The shorter overload passes no custom settings and no completion handler. A bad
 * argument is logged and thrown as IllegalArgumentException before the SDK is reached.
 */
package com.mireto.api;

import android.content.Context;

import com.mireto.sdk.CFMobileSdk;
import com.mireto.sdk.SdkLogger;

import org.json.JSONObject;

public class CFMobile {

  public static void initialize(Context context, String clientKey) {
    initialize(context, clientKey, null, null);
  }

  public static void initialize(Context context, String clientKey,
      JSONObject customSettings, Runnable completionHandler) {
    SdkLogger.getInstance();
    SdkLogger.noOp();
    SdkLogger.logInfo("Initialization", "Initializing CFMobile");
    // && binds before ||, so a null key is always rejected, but a key whose length is not 16 is
    // rejected only when customSettings is null. For example, a 10-character key with settings
    // passes.
    if (clientKey == null || clientKey.length() != 16 && customSettings == null) {
      SdkLogger.logError("Initialization",
          "Please call initialize with a valid client key");
      throw new IllegalArgumentException(
          "Please call initialize with a valid client key");
    } else if (context == null) {
      SdkLogger.logError("Initialization", "Invalid context object for CFMobile");
      throw new IllegalArgumentException("Invalid context object for CFMobile");
    } else {
      CFMobileSdk.getInstance().initialize(context, clientKey,
          customSettings, completionHandler);
    }
  }
}
