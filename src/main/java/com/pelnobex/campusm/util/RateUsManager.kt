/*
 * Decides whether to show a rate-us prompt. It stores the user's opening times and a has-rated
 * flag in private SharedPreferences. The first call to shouldShowRateUsDialog loads prefs and
 * records this opening. Later calls only re-check the saved flags. If clear runs first, prefs is
 * already set, so that recording pass is skipped.
 */
package com.pelnobex.campusm.util

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.pelnobex.campusm.Dbg

import java.util.Calendar

object RateUsManager {

    private val logTag = this.javaClass.simpleName
    private var prefs: SharedPreferences? = null
    var rateUsEnabled = false

    private val gson = Gson()

    private const val USER_HAS_RATED = "USER_HAS_RATED"
    private const val LAST_OPENED = "LAST_OPENED"
    private const val RATE_US_PREFS = "RATE_US_PREFS"

    /**
     * Set only during the recording pass or by clearLastOpenedCount. It is not read back from
     * prefs.
     */
    private var hasEnoughOpens = false

    fun clear(context: Context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(RATE_US_PREFS, Context.MODE_PRIVATE)
        }
        prefs?.edit()?.clear()?.apply()
    }

    /**
     * Does nothing until prefs has been loaded.
     */
    fun clearLastOpenedCount() {
        prefs?.let {
            it.edit().putString(LAST_OPENED, "[]").apply()
            hasEnoughOpens = false
        }
    }

    fun shouldShowRateUsDialog(context: Context): Boolean {
        // The recording below runs once per process, as long as prefs stays set.
        if (prefs == null) {
            val tagMethod = Dbg.getMethodTag(logTag, "init")
            prefs = context.getSharedPreferences(RATE_US_PREFS, Context.MODE_PRIVATE).apply {
                if (!getBoolean(USER_HAS_RATED, false)) {
                    val today = Calendar.getInstance().timeInMillis
                    val lastOpenings = getString(LAST_OPENED, "[]")
                    var lastOpenedArray: Array<Long> = gson.fromJson(lastOpenings, Array<Long>::class.java)

                    // keep only openings from 1 to 5 days ago
                    var cleanedList = mutableListOf<Long>()
                    for (date in lastOpenedArray) {
                        // Whole days are counted by truncation. An opening 30 h ago gives 1 and is
                        // kept; one 20 h ago gives 0 and is dropped, as is one 6 days ago.
                        if (((today - date) / 86400000).toInt() in 1..5) cleanedList.add(date)
                    }

                    // add today, and save it
                    cleanedList.add(today)
                    // At least one kept earlier opening plus today is needed.
                    hasEnoughOpens = cleanedList.size >= 2

                    val editor = edit()
                    editor.putString(LAST_OPENED, gson.toJson(cleanedList)).apply()
                    Dbg.d(tagMethod, "saving values ${gson.toJson(cleanedList)}")
                }
            }
        }

        // The prompt shows only if the user has not rated, rate-us is enabled and there were
        // enough opens.
        return !(prefs?.getBoolean(USER_HAS_RATED, false) ?: false) && rateUsEnabled && hasEnoughOpens
    }

    fun markUserHasRated() {
        val tagMethod = Dbg.getMethodTag(logTag, "markUserHasRated")
        // Nothing is saved if prefs has not been loaded yet.
        prefs?.edit()?.putBoolean(USER_HAS_RATED, true)?.apply()
        Dbg.d(tagMethod, "marking user has rated app")
    }
}
