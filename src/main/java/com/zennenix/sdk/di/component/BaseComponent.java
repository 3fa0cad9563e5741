package com.zennenix.sdk.di.component;

import com.zennenix.sdk.broadcastreceiver.BluetoothStatusChangeReceiver;
import com.zennenix.sdk.broadcastreceiver.HostAppRunningStatusReceiver;
import com.zennenix.sdk.di.scope.ApplicationScope;
import com.zennenix.sdk.model.ZennenixAPIParams;
import com.zennenix.sdk.service.Zennenix;
import com.zennenix.sdk.ui.activity.ZennenixMainActivity;
import com.zennenix.sdk.ui.activity.ExitAppActivity;
import com.zennenix.sdk.ui.fragment.DummySectionFragment;
import com.zennenix.sdk.util.ZennenixLinkMovementMethod;

/**
 * The interface Base component.
 */
@ApplicationScope
public interface BaseComponent {
    /**
     * Inject.
     *
     * @param bluetoothStatusChangeReceiver the bluetooth status change receiver
     */
    void inject(BluetoothStatusChangeReceiver bluetoothStatusChangeReceiver);

    /**
     * Inject.
     *
     * @param hostAppRunningStatusReceiver the host app running status receiver
     */
    void inject(HostAppRunningStatusReceiver hostAppRunningStatusReceiver);

    /**
     * Inject.
     *
     * @param mainActivity the zennenix api params
     */
    void inject(ZennenixAPIParams mainActivity);

    /**
     * Inject.
     *
     * @param zennenix the zennenix
     */
    void inject(Zennenix zennenix);

    /**
     * Inject.
     *
     * @param mainActivity the main activity
     */
    void inject(ZennenixMainActivity mainActivity);

    /**
     * Inject.
     *
     * @param mainActivity the exit app activity
     */
    void inject(ExitAppActivity mainActivity);

    /**
     * Inject.
     *
     * @param dummySectionFragment the dummy section fragment
     */
    void inject(DummySectionFragment dummySectionFragment);

    /**
     * Inject.
     *
     * @param zennenixLinkMovementMethod the zennenix link movement method
     */
    void inject(ZennenixLinkMovementMethod zennenixLinkMovementMethod);
}
