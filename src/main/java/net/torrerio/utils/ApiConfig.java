package net.torrerio.utils;

/**
 * The Torrerio web service endpoint (ending in "/") for the static API calls. It is the same
 * setting TorrerioPreferences.getBaseUrl reads; TorrerioOptions.Builder.build and TorrerioService
 * copy it here.
 */
public class ApiConfig {
    public static String baseUrl;
}
