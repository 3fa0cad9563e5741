/*
 * Listens on the event bus for one interstitial; event code 1 during a load ends that load and
 * posts a RetryTask to the main handler after the session timeout.
 */
package com.jaltanex.mediation;

import java.util.Observable;
import java.util.Observer;

public class ZoneObserver implements Observer {

    public final AdMediatorInterstitial interstitial;
    public final boolean autoShow;
    public final boolean resetItems;

    public ZoneObserver(AdMediatorInterstitial interstitial, boolean autoShow, boolean resetItems) {
        this.interstitial = interstitial;
        this.autoShow = autoShow;
        this.resetItems = resetItems;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Expects an Object[] with an Integer first; other shapes throw ClassCastException.
        Object[] data = (Object[]) arg;
        if ((Integer) data[0] != 1) {
            return;
        }
        if (!AdMediatorInterstitial.getLoadingInProgress(interstitial)) {
            return;
        }
        // Clearing the flag makes later code-1 events stop at the check above while it stays
        // false.
        AdMediatorInterstitial.setLoadingInProgress(interstitial, false);
        AdMediatorInterstitial.getMainHandler(interstitial).postDelayed(new RetryTask(this), AdMediator.getInstance().getSessionTimeout());
    }
}
