/* Stand-in for the Tapjoy SDK (not served here): a purchase/reward request of a placement (only the type
   is used). */
package com.tapjoy;

public interface TJActionRequest {
}
