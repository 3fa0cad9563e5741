/* Stand-in for the Tapjoy SDK (not served here): result of Tapjoy.connect. */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
