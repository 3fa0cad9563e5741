/* Stand-in for the Criteo Publisher SDK (not served here): why a native ad was not received (the
   stand-in loader always delivers an ad, so none is reported). */
package com.criteo.publisher;

public enum CriteoErrorCode {

}
