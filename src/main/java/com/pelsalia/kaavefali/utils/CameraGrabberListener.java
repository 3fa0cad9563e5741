/*
 * Callback reporting camera setup: success, or an error with a message.
 */
package com.pelsalia.kaavefali.utils;

public interface CameraGrabberListener {
    public void onCameraInitialized();
    public void onCameraError(String message);
}
