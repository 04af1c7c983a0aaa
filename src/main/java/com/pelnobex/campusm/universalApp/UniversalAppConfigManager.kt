package com.pelnobex.campusm.universalApp

import android.content.Context
import com.pelnobex.campusm.cmApp

/**
 * True when the app's defaults set "universalApp" to "Y": the app then starts on the org picker
 * and talks to the chosen organisation's platform. Absent means a single-organisation app.
 */
fun isUniversalApp(context: Context): Boolean {
    return "Y" == (context.applicationContext as cmApp).defaults.getProperty("universalApp")
}
