/*
 * Reports when a native adapter's ad is shown and when it closes.
 */
package com.jaltanex.mediation.listener;

import com.jaltanex.mediation.adapter.NativeAdapter;

public interface AdMediatorCallback {

    void onShown(NativeAdapter nativeAdapter);

    void onClosed();
}
