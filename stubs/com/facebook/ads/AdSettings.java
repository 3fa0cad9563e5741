/* Stand-in for the Facebook Audience Network SDK (not served here): keeps the mediation service name and
   data processing options the app sets, in memory. */
package com.facebook.ads;

public class AdSettings {
    static String mediationService;
    static String[] dataProcessingOptions;

    public static void setMediationService(String service) {
        mediationService = service;
    }

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options;
    }
}
