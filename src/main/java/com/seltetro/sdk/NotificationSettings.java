/*
 * Moshi-mapped notification settings holding a numeric type code and a token.
 */
package com.seltetro.sdk;

import com.squareup.moshi.Json;

public class NotificationSettings {

    /**
     * Both this and type are boxed Integer objects, so compare them with equals.
     */
    public static final Integer TYPE_ROLLBAR = 2;

    @Json(name = "type")
    public Integer type;
    @Json(name = "token")
    public String token;

}
