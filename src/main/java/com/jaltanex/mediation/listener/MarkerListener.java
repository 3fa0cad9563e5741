/*
 * Empty marker interface; implementing it adds no methods or behavior.
 */
package com.jaltanex.mediation.listener;

public interface MarkerListener {

}
