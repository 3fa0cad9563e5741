/* Stand-in for the Tapjoy SDK (not served here): a placement request error (only the type is used). */
package com.tapjoy;

public class TJError {

    TJError() {
    }
}
