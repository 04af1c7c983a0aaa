package com.pelnobex.campusm.util

import org.json.JSONObject

object LogEventResponseParseHelper {

    /**
     * Each getter throws JSONException when its key is missing or the wrong type, so all three
     * fields must be present.
     */
    fun parseFromJSON(json: JSONObject): LogEventResponse {
        return LogEventResponse(
            json.getString("errorMsg"),
            json.getBoolean("success"),
            json.getString("message"))
    }
}
