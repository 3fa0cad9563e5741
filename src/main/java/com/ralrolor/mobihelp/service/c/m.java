package com.ralrolor.mobihelp.service.c;

import com.ralrolor.mobihelp.MobihelpConfig;

/**
 * The config given to Mobihelp.init.
 */
public class m {
    private final MobihelpConfig config;

    public m(MobihelpConfig config) {
        this.config = config;
    }

    public MobihelpConfig getConfig() {
        return config;
    }
}
