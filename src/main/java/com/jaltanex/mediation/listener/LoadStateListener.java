/*
 * Receives a load-start signal and, later, the ready native adapter.
 */
package com.jaltanex.mediation.listener;

import com.jaltanex.mediation.adapter.NativeAdapter;

public interface LoadStateListener {
    void onStart();


    void onReady(NativeAdapter wrapper);
}
