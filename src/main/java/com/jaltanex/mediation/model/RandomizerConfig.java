/*
 * Holds the ordered pairs of percent threshold and multiplier that the zone response uses to boost
 * items whose weight reaches a share of the group's top weight. The first matching pair wins, so
 * order matters.
 */
package com.jaltanex.mediation.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RandomizerConfig {

    public static class RandomizerParam {

        public int percentThreshold;
        public int multiplier;

        public RandomizerParam(JSONObject jsonObject)
        {
            if ( null == jsonObject ) {
                return;
            }

            try {
                // Missing keys give 0 for both fields.
                this.percentThreshold = jsonObject.optInt("p", 0);
                this.multiplier = jsonObject.optInt("m", 0);
            }
            catch ( Exception exception ) {
                exception.printStackTrace();
            }
        }
    }

    public ArrayList<RandomizerParam> params;

    public RandomizerConfig(JSONObject jsonObject)
    {
        if ( null == jsonObject ) {
            return;
        }
        // params exists whenever the object is non-null. A missing or malformed params array
        // leaves it empty, or holding only the entries parsed before the error.
        params = new ArrayList<RandomizerParam>();

        try {
            JSONArray paramsArray = jsonObject.getJSONArray("params");
            for ( int i=0; i<paramsArray.length(); i++) {
                params.add(new RandomizerParam(paramsArray.getJSONObject(i)));
            }
        }
        catch ( Exception exception ) {
            exception.printStackTrace();
        }
    }
}
