/*
 * Reports finished loads, either for one adapter or for a source and target pair.
 */
package com.jaltanex.mediation.listener;

import com.jaltanex.mediation.adapter.AdInstanceBase;

public interface LoadCallback {

    void onLoaded(AdInstanceBase sourceAdapter);

    void onLoadedPair(final AdInstanceBase sourceAdapter, AdInstanceBase targetAdapter);

}
