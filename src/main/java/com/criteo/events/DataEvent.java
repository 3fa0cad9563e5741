/*
 * Event subclass that adds no fields or behavior of its own.
 */
package com.criteo.events;

public class DataEvent extends Event {
}
