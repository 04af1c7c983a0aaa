/*
 * Turns loosely typed flag values into Booleans. A case-insensitive "y" or "true" gives true.
 */
package com.pelnobex.campusm.util

import java.util.Locale

object BooleanParser {
    fun parseBool(value: String?): Boolean {
        return value?.let {
            it.lowercase(Locale.getDefault()) == "y" || it.lowercase(Locale.getDefault()) == "true"
        } ?: false
    }

    fun parseBool(map: Map<String, Any?>, key: String): Boolean {
        // Missing keys and non-String values give false.
        return if (map.containsKey(key) && map[key] is String) {
            parseBool(map[key] as String)
        } else false
    }
}
