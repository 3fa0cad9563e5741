package com.mireto.sdk;

import android.content.Context;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Constructor;

import okhttp3.OkHttpClient;

/**
 * Installs the Picasso singleton with a downloader backed by an instrumented client. It tries
 * Picasso's own OkHttp3Downloader first, then the com.jakewharton one, then OkHttp 2.
 */
public class PicassoInitializer {

  public static final String TAG = "d";

  /**
   * Adds an accelerated OkHttpClient to Picasso if we expect one of
   * these frameworks in the classpath
   *
   * @param applicationContext - a Context with Application scope
   */
  public static void initialize(Context applicationContext) {
    // Without Picasso on the classpath nothing is created or logged.
    if (!isPicassoAvailable()) {
      return;
    }

    SdkLogger.logInfo("Initialization", "Initializing Picasso framework");

    // If Picasso is available, try to initialize it with the best option
    try {
      try {
        Class.forName("okhttp3.OkHttpClient");
        OkHttpClient okHttpClient;
        try {
          Class.forName("com.squareup.picasso.OkHttp3Downloader");
          // Although Picasso bundles its own OkHttp3Downloader, we will try to
          // use an instrumented OkHttpClient for acceleration
          okHttpClient = OkHttpClientFactory.createOkHttpClient();
        } catch (ClassNotFoundException e) {
          // If we can't find com.squareup.picasso.OkHttp3Downloader
          // try com.jakewharton.picasso.OkHttp3Downloader
          Class.forName("com.jakewharton.picasso.OkHttp3Downloader");
          OkHttpClient client = OkHttpClientFactory.createOkHttpClient();
          initializePicasso(
              applicationContext,
              new OkHttp3Downloader(client)
          );
          return;
        }
        try {
          // Loaded by reflection because the imported OkHttp3Downloader name refers to the
          // com.jakewharton class.
          Class<?> cls = Class.forName("com.squareup.picasso.OkHttp3Downloader");
          Constructor<?> constructor = cls.getConstructor(OkHttpClient.class);
          Downloader downloader = (Downloader) constructor.newInstance(okHttpClient);
          initializePicasso(applicationContext, downloader);
        } catch (Exception e) {
          SdkLogger.logError(TAG, "Failed to initialize Picasso with built-in OkHttp3Downloader", e);
        }
        // This return also skips the OkHttp 2 fallback when the reflective construction above
        // failed.
        return;
      } catch (ClassNotFoundException e) {
        // No OkHttp3 downloader available, fall back to OkHttp 2 below
      }
    } catch (Exception e) {
      // Other failures fall through to the OkHttp 2 attempt below.
      SdkLogger.logError("Initialization", "Failed to initialize Picasso framework", e);
    }

    // Reached only when OkHttp3 or both OkHttp3 downloaders are missing, or an unexpected
    // exception occurred above.
    try {
      Class.forName("com.squareup.okhttp.OkHttpClient");
      com.squareup.okhttp.OkHttpClient client = OkHttp2ClientFactory.createOkHttpClient();
      initializePicasso(applicationContext, new OkHttpDownloader(client));
    } catch (ClassNotFoundException e) {
      // No supported HTTP framework is in the classpath
    }
  }

  /**
   * This method exists to assign a variable of the intended <code>Downloader</code> type.
   */
  public static void initializePicasso(
      Context applicationContext,
      Downloader downloader
  ) {
    Picasso picasso = new Picasso.Builder(applicationContext).downloader(downloader).build();
    try {
      // Picasso accepts only one singleton. A later call is logged, and the earlier instance stays
      // in place.
      Picasso.setSingletonInstance(picasso);
    } catch (IllegalStateException ise) {
      // Picasso has already been built. You cannot set the instance twice!
      SdkLogger.logError(TAG, "Cannot initialize Picasso", ise);
    }
  }

  /**
   * Checks if The Picasso image loading library is present in the classpath
   * @return true if Picasso is expected to be found in the classpath.
   */
  public static boolean isPicassoAvailable() {
    try {
      Class.forName("com.squareup.picasso.Picasso");
    } catch (ClassNotFoundException e) {
      return false;
    }
    return true;
  }
}
