package net.torrerio.utils;

public enum ServiceStatus {
    RUNNING,
    DISABLED
}
