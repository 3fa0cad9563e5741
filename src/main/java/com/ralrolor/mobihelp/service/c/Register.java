package com.ralrolor.mobihelp.service.c;

import com.ralrolor.mobihelp.MobihelpConfig;

/**
 * The config given to Mobihelp.init.
 */
public class Register {
    private final MobihelpConfig config;

    public Register(MobihelpConfig config) {
        this.config = config;
    }

    public MobihelpConfig getConfig() {
        return config;
    }
}
