/* Stand-in for the SurveyMonkey Android SDK (not served here): the error a survey result carries in its
   "smError" extra, with its description. */
package com.surveymonkey.surveymonkeyandroidsdk.utils;

import java.io.Serializable;

public class SMError implements Serializable {

    private final String description;

    public SMError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
