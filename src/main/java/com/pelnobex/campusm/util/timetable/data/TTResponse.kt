/*
 * Wraps a timetable result with optional error, redirect and reauthentication flag.
 */
package com.pelnobex.campusm.util.timetable.data

data class TTResponse<T>(
    val data: T? = null,
    val error: String? = null,
    val redirect: String? = null,
    val reauthRequired: Boolean = false
)
