/*
 * Defines a checked exception that keeps its message text in a public field as well as in the
 * superclass, together with message string constants for callers to pass in. Some constants hold
 * %s slots that need String.format before use, or the raw slot text ends up in the message.
 */
package com.pritavex.sdk.framework;

/**
 * TUException is a class that extends exception. It includes the messages
 * used when throwing a new exception (TUException) in the Tutela SDK.
 */
public class TUException extends Exception {

    /**
     * Starts as "Exception"; only the one-argument constructor overwrites it, and only then does
     * it match getMessage().
     */
    public String exceptionName = "Exception";

    /**
     * Leaves the superclass message null while the field keeps "Exception".
     */
    public TUException() {
        exceptionName = "Exception";
    }

    /**
     * Gives the same text to Exception, so getMessage() and getException() agree; a null argument
     * makes both null.
     */
    public TUException(String exceptionName) {
        super(exceptionName);

        this.exceptionName = exceptionName;
    }

    /**
     * Reads the field rather than getMessage(), so the no-argument constructor yields "Exception"
     * here but null from getMessage().
     */
    public String getException() {
        return exceptionName;
    }

    public static final String INITIALIZATION_EXCEPTION = "Initialization Exception. Please initialize the SDK.";
    public static final String MISSING_API_KEY = "Missing API key. Please initialize with a valid API key.";
    public static final String INVALID_API_KEY = "Your Tutela API Key is an invalid API key. Please initialize with a valid API key.";
    public static final String MISSING_APPLICATION = "Missing application reference. Please initialize with application reference.";
    /**
     * Has two %s slots, so String.format needs two arguments to fill it.
     */
    public static final String MISSING_MANIFEST_DECLARATION = "Missing %s declaration. Please add the '%s' to your app manifest.";
    /**
     * Has one %s slot for the service name actually supplied.
     */
    public static final String INVALID_SERVICE_NAME = "The service name must be TutelaSDKService but instead it is %s.";
    public static final String INVALID_SERVICE = "The Service passed is NULL or is not extending TutelaSDKService.class.";
    public static final String NULL_CONFIG = "TutelaSDKConfig is null. Please add valid TutelaSDKConfig.";
    public static final String ALREADY_INITIALIZED = "SDK has already been initialized. Please set the configuration before calling initialize methods.";
    public static final String INVALID_CONTEXT = "Context passed into SDK is missing or not an application context.";
    public static final String VALUE_OUT_OF_RANGE = "Specified value is below minimum or above maximum threshold. See the Documentation for help.";
    public static final String DEVICE_NOT_REGISTERED = "This device is currently not registered. Please register the SDK using the API call provided to continue.";
    public static final String DEVICE_NOT_SUPPORTED = "This device is currently not supported.";
    public static final String SECURITY_CHECK_FAILED = "Device has failed security check.";
    public static final String CERTIFICATE_DECODE_FAILED = "The Certificate provided failed during Base64 decode.";
    public static final String CERTIFICATE_EXPIRED = "The Certificate provided has already expired. Please check the validity of the provided certificate.";
    public static final String CERTIFICATE_NOT_YET_VALID = "The Certificate provided is not valid yet.";
    public static final String CERTIFICATE_INVALID_BASE64 = "The Certificate provided is not a valid Base64 encoded certificate.";
}
