/*
 * Keeps the user's personalisation JSON config and its enabled flag in memory, copies them to
 * SharedPreferences, and notifies registered observers when they change. init must run first to
 * load the stored state. setConfig takes supplied values without uploading them, while
 * updateConfig records a local edit and sends it to the server. Uploads run as an XML request on
 * an IO coroutine, and the persisted updatePending flag makes init resend an upload that was never
 * confirmed.
 */
package com.pelnobex.campusm.startup

import android.content.Context
import androidx.core.content.edit
import com.pelnobex.campusm.Dbg
import com.pelnobex.campusm.cmApp
import com.pelnobex.campusm.connection.ServiceConnect
import com.pelnobex.campusm.util.NetworkHelper
import com.pelnobex.campusm.util.timetable.util.convertDateString
import com.pelnobex.campusm.util.timetable.util.toServiceString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.dom4j.DocumentHelper
import org.dom4j.Namespace
import org.dom4j.QName
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet

object PersonalizationConfigManager {
  private val TAG = this.javaClass.simpleName
  const val HOME_WEB_CONFIG_NODE_KEY = "personalisation"
  const val HOME_WEB_LAST_UPDATED_NODE_KEY = "personalisationLastUpdated"

  private const val prefsName = "PersonalizationConfig"
  private const val prefsConfig = "PersonalizationConfig"
  private const val prefsLastUpdated = "lastUpdated"
  private const val prefsPersonalisationEnabled = "PersonalizationEnabled"
  private const val prefsUpdatePending = "UpdatePending"

  /**
   * Because this is a HashSet, adding the same observer twice registers it once, and notification
   * order is unspecified.
   */
  private val observers: MutableCollection<PersonalizationConfigObserver> = HashSet()
  private var configJson: String? = null
  private var lastUpdated: Date? = null
  var updatePending = false

  // Stored separately so setConfig can change it without notifying observers
  private var enabledValue = true

  /**
   * The setter notifies observers only when the value actually changes.
   */
  var enabled: Boolean
    get() = enabledValue
    set(value) {
      if (enabledValue == value) return
      enabledValue = value
      notifyObservers()
    }

  internal fun saveToPreferences(context: Context) {
    context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
      .edit {
        putString(prefsConfig, configJson)
        putString(prefsLastUpdated, lastUpdated?.toServiceString())
        putBoolean(prefsPersonalisationEnabled, enabled)
        putBoolean(prefsUpdatePending, updatePending)
      }
  }

  private fun uploadConfig(context: Context) {
    val mtag = Dbg.getMethodTag(TAG, "saveConfig")
    // The pending flag is set and saved before the request, so if no response arrives the next
    // init sees it and uploads again.
    updatePending = true
    saveToPreferences(context)

    CoroutineScope(Dispatchers.IO).launch {
      val connect = ServiceConnect()
      val app = context.applicationContext as cmApp
      val doc = DocumentHelper.createDocument()
      val root =
        doc.addElement(
          QName(
            "setPersonalisationConfigRequest",
            Namespace("", "http://campusm.gw.com/campusm")
          )
        )

      with(root) {
        NetworkHelper.createdom4jElementWithContent(this, "personId", app.personId)
        NetworkHelper.createdom4jElementWithContent(this, "password", app.password)
        NetworkHelper.createdom4jElementWithContent(this, "profileId", app.profileId)
        NetworkHelper.createdom4jElementWithContent(this, "formFactor", "android")
        NetworkHelper.createdom4jElementWithContent(this, "personConfigJson", configJson)
      }

      connect.run {
        this.app = app
        dom4jpayload = doc
        url = app.defaults.getProperty("baseURL") + "/setPersonalisationConfig"
      }

      val results: Map<*, *> = connect.callService()
      // Only a response with a setPersonalisationConfigResponse node holding a
      // userPersonalisationLastUpdated string clears the pending flag. A missing node or a wrong
      // type is logged and leaves the flag set, so a later init retries.
      try {
        val node = results["setPersonalisationConfigResponse"] as Map<*, *>
        val userPersonalisationLastUpdated = node["userPersonalisationLastUpdated"] as String
        lastUpdated = userPersonalisationLastUpdated.convertDateString()
        updatePending = false
      } catch (ex: Exception) {
        Dbg.e(mtag, ex.message)
      }
      // Saved in both outcomes, so the stored timestamp and pending flag match the values in
      // memory.
      saveToPreferences(context)
    }
  }

  private fun notifyObservers() {
    // Nothing is sent until a config exists, so observers never receive a null config.
    val config = configJson ?: return
    for (observer in observers) {
      with(observer) { onPersonalizationConfigChange(enabled, config) }
    }
  }

  fun addObserver(observer: PersonalizationConfigObserver) {
    observers.add(observer)
  }

  fun getHomeWebJSONNode(): JSONObject {
    return JSONObject().apply {
      put("personalisationEnabled", enabled)
      put("personConfigJson", configJson)
    }
  }

  fun getHomeWebLastUpdated(): String {
    // When no update time is known, the Unix epoch is reported.
    return lastUpdated?.toServiceString() ?: Date(0).toServiceString()
  }

  fun init(context: Context) {
    val preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    configJson = preferences.getString(prefsConfig, null)
    // This assignment goes through the enabled setter, which may notify observers once here,
    // before the explicit call below.
    enabled = preferences.getBoolean(prefsPersonalisationEnabled, enabled)
    updatePending = preferences.getBoolean(prefsUpdatePending, updatePending)

    val lastUpdatedPreference = preferences.getString(prefsLastUpdated, null)

    lastUpdatedPreference?.let {
      try {
        // An unparseable stored date is logged, and lastUpdated keeps its previous value.
        lastUpdated = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(it)
      } catch (ex: Exception) {
        Dbg.w(TAG, "error parsing date: $it")
      }
    }
    notifyObservers()
    if (updatePending) uploadConfig(context)
  }

  fun removeObserver(observer: PersonalizationConfigObserver) {
    observers.remove(observer)
  }

  fun setConfig(config: String, enabled: Boolean, lastUpdated: String?, context: Context) {
    configJson = config
    this.lastUpdated = lastUpdated.convertDateString()
    // Writes the backing field so observers are notified only once, by the call below, even when
    // enabled changes too.
    enabledValue = enabled
    saveToPreferences(context)
    notifyObservers()
  }

  fun updateConfig(config: String, context: Context) {
    configJson = config
    saveToPreferences(context)
    notifyObservers()
    // Observers see the new config before the upload starts, and the upload itself runs in the
    // background.
    uploadConfig(context)
  }
}
