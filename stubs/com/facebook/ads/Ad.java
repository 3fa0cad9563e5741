/* Stand-in for the Facebook Audience Network SDK (not served here): the common type of the stand-in ads,
   handed back to the listeners. */
package com.facebook.ads;

public interface Ad {
}
