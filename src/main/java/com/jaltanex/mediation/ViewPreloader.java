package com.jaltanex.mediation;

/**
 * Process-wide owner of the views that preload the next native ad of a zone (see AdDisplayTask).
 */
class ViewPreloader {
    private static final ViewPreloader instance = new ViewPreloader();

    static ViewPreloader getInstance() {
        return instance;
    }
}
