/*
 * Process-wide Observable singleton: notifyListeners marks the bus changed and hands the varargs
 * array to every registered Observer, all under one lock.
 */
package com.jaltanex.mediation;

import java.util.Observable;

public class AdEventBus extends Observable {
    public static AdEventBus instance = new AdEventBus();

    public static AdEventBus getInstance() {
        return instance;
    }

    public void notifyListeners(Object... objects) {
        synchronized (this) {
            setChanged();
            notifyObservers(objects);
        }
    }
}
