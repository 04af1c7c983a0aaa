/*
 * Holds a log-event reply: success flag, message and an optional error text.
 */
package com.pelnobex.campusm.util

data class LogEventResponse(
    val errorMsg: String?,
    val success: Boolean,
    val message: String
)
