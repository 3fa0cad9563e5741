/* Stand-in for the SurveyMonkey Android SDK (not served here): the survey screen is a remote page, so
   starting the feedback activity opens the survey's public URL (hash plus any custom variables as query
   parameters) in whatever app handles ACTION_VIEW, through startActivityForResult with the caller's
   request code. Nothing is fetched here. */
package com.surveymonkey.surveymonkeyandroidsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import java.util.Iterator;

public class SurveyMonkey {

    private static final String SURVEY_BASE_URL = "https://www.surveymonkey.com/r/";

    public void startSMFeedbackActivityForResult(Activity activity, int requestCode, String surveyHash) {
        startSMFeedbackActivityForResult(activity, requestCode, surveyHash, null);
    }

    public void startSMFeedbackActivityForResult(Activity activity, int requestCode, String surveyHash,
                                                 JSONObject customVariables) {
        Uri.Builder uri = Uri.parse(SURVEY_BASE_URL).buildUpon().appendPath(surveyHash);
        if (customVariables != null) {
            for (Iterator<String> keys = customVariables.keys(); keys.hasNext(); ) {
                String key = keys.next();
                uri.appendQueryParameter(key, customVariables.optString(key));
            }
        }
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri.build()), requestCode);
    }
}
