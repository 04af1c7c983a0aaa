package com.pelnobex.campusm.util

import org.json.JSONObject

object LogEventResponseParseHelper {

    /**
     * Each getter throws JSONException when its key is missing or the wrong type, so success and
     * message must be present; errorMsg may be absent or null.
     */
    fun parseFromJSON(json: JSONObject): LogEventResponse {
        return LogEventResponse(
            if (json.isNull("errorMsg")) null else json.getString("errorMsg"),
            json.getBoolean("success"),
            json.getString("message"))
    }
}
