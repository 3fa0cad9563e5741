package net.torrerio.manager;

import android.telephony.PhoneStateListener;

/**
 * Listeners the SDK has registered and must unregister again.
 */
public class ListenerRegistry {
    public static PhoneStateListener phoneStateListener;
}
