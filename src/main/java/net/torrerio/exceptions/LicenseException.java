package net.torrerio.exceptions;

/**
 * Thrown when options are built without a licence key. The key itself is checked by the Torrerio
 * server when the licence service starts (TorrerioService).
 */
public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}
