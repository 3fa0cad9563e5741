package com.criteo.events;

public class HomeViewEvent extends Event {
}
