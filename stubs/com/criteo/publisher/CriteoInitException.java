/* Stand-in for the Criteo Publisher SDK (not served here): thrown by Criteo.Builder.init() when it
   cannot start (here: no publisher id). */
package com.criteo.publisher;

public class CriteoInitException extends Exception {
    public CriteoInitException(String message) {
        super(message);
    }
}
