/*
 * Carries a host-blocking action for a rule. parseHost pulls the host out of the rule's
 * conditions, and run then asks the installed ProxyRouter to list that host under the list type
 * given at construction. run does nothing until a host has been parsed, or when the type is 0.
 */
package com.mireto.sdk;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlacklistFallback implements Serializable, Runnable {

    public String host;
    public int listType;

    public BlacklistFallback(int type) {
        listType = type;
    }

    /**
     * Only the first condition that has a p_a key is examined. It must name "host" (in any case)
     * with a non-empty str, or the result is false. A missing cond array, a missing str or a wrong
     * value type also gives false.
     */
    public final boolean parseHost(JSONObject payload) {
        try {
            JSONArray conditions = payload.getJSONArray("cond");
            for (int i = 0; i < conditions.length(); i++) {
                JSONObject condition = conditions.getJSONObject(i);

                if (condition.has("p_a")) {
                    if ((condition.getString("p_a").equalsIgnoreCase("host"))
                            && (condition.getString("str").length() > 0)) {

                        host = condition.getString("str");
                        return true;
                    }

                    return false;
                }
            }
        } catch (JSONException e) {
            // pass
        }

        return false;
    }

    public void run() {
        if ((null != host) && (0 != listType)) {
            StringBuilder sb = new StringBuilder();
            sb.append("Blacklisting host: ").append(host);

            ProxyRouter.blacklistHost(host, listType);
        }
    }
}
