package com.criteo.events;

import java.util.concurrent.atomic.AtomicReference;

public class DeeplinkEvent extends Event {

  private AtomicReference<String> deeplinkUrl = new AtomicReference<>();

  /**
   * Instantiates a new deeplink event.
   *
   * @param deeplinkUrl the deeplink url
   */
  public DeeplinkEvent(String deeplinkUrl) {
    // A null url is only logged, not thrown, so the event is still built and getDeeplinkUrl
    // returns null.
    if (deeplinkUrl == null) {
      CRTOLog.e("Argument deeplinkUrl must not be null");
    } else {
      this.deeplinkUrl.set(deeplinkUrl);
    }
  }

  /**
   * Gets deeplink url.
   *
   * @return the deeplink url
   */
  public String getDeeplinkUrl() {
    return deeplinkUrl.get();
  }
}
