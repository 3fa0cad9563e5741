/*
 * Empty interface with no methods; implementing it only adds a type.
 */
package com.jaltanex.mediation.listener;

public interface AdMediatorMarkerListener {

}
