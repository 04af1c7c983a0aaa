/*
 * Holds process-wide state for the universal app: the org list, the selected org, the search mode
 * and labels. getMinionOrgs posts a dom4j request carrying the master org credentials to the
 * master base URL and parses the map reply into a MinionOrgResponse, updating selectionOption when
 * the reply has appSelection. init restores the selected org and selection option from the
 * "MinionSettings" preferences, persist writes them back and clear erases them.
 */
package com.pelnobex.campusm.universalApp

import android.content.Context
import android.content.SharedPreferences
import com.pelnobex.campusm.cmApp
import com.pelnobex.campusm.connection.ServiceConnect
import com.pelnobex.campusm.util.NetworkHelper
import org.dom4j.Document
import org.dom4j.DocumentHelper
import org.dom4j.Namespace
import org.dom4j.QName

object UniversalAppMinionsManager {

    /**
     * Starts empty, and no method in this object assigns it.
     */
    var minionOrgs: Collection<MinionOrg> = ArrayList()
    /**
     * Null until init finds a complete saved org or a caller sets one, and clear resets it to
     * null.
     */
    var selectedOrg: MinionOrg? = null

    /**
     * Any value other than "app_name", whether from preferences or the server, makes searchByName
     * false.
     */
    var selectionOption = "app_name"
    /**
     * Read from selectionOption each time, so it follows init and the server's appSelection.
     */
    val searchByName: Boolean get() = selectionOption == "app_name"

    /**
     * The labels default to empty and are never written here, because parseResponse passes the
     * server's labels into the response instead.
     */
    var secondaryLabel: String = ""
    var mainLabel: String = ""
    var searchLabel: String = ""

    //builds the request for the DC that retrieves the orgs
    private fun buildRequest(context: Context): Document {
        // The root element uses the campusm namespace with an empty prefix, so it serialises as a
        // default namespace.
        val document = DocumentHelper.createDocument()
        val elem = document.addElement(QName("listAvailableOrganisationsRequest",
                Namespace("", "http://campusm.gw.com/campusm")))
        NetworkHelper.createdom4jElementWithContent(elem, "orgCode", cmApp.getMasterOrgCode(context))
        NetworkHelper.createdom4jElementWithContent(elem, "password", cmApp.getMasterOrgPassword(context))

        return document
    }

    private fun getPreferences(context: Context): SharedPreferences {
        // init, persist and clear all use this one file, so the keys persist writes are the ones
        // init reads.
        return context.getSharedPreferences("MinionSettings", Context.MODE_PRIVATE)
    }

    //parses the xml returned from the DC
    private fun parseResponse(map: HashMap<String, Any>): MinionOrgResponse {
        // A non-empty faultstring yields a response holding only that message, while a null or
        // empty one counts as success.
        var fault: String? = map["faultstring"] as String?
        if(fault == null || fault.isEmpty()) {
            // These casts throw on a missing or differently typed entry, and getMinionOrgs catches
            // that and returns null.
            val response = map["listAvailableOrganisationsResponse"] as HashMap<String, Any>
            val organisations = response["organisations"]
            val labels = response["labels"] as HashMap<String, String>

            val main = labels["mainLabel"]
            val secondary = labels["secondaryLabel"]
            val su = labels["searchLabel"]

            //pick up the selection option if one is given
            if(response.containsKey("appSelection")) {
                val selection = response["appSelection"] as String

                // This updates the shared option before any org is parsed, so searchByName changes
                // even if the list ends up empty.
                selectionOption = selection
            }

            when (organisations) {
                //One organisation
                is HashMap<*, *> -> {
                    // If this lone org lacks a required field, control falls through to the empty
                    // response below.
                    val org = parseOrg(organisations["organisation"] as HashMap<String, String>)
                    if(org != null) {
                        val list = ArrayList<MinionOrg>()
                        list.add(org)

                        return MinionOrgResponse(null, main, secondary, su, list)
                    }
                }
                //Multiple organisations
                is List<*> -> {
                    // mapNotNull drops invalid orgs, so three entries with one lacking dcUrl give
                    // a two-item list.
                    val list = organisations.mapNotNull { parseOrg(it as HashMap<String, String>) }
                    return MinionOrgResponse(null, main, secondary, su, list)
                }
            }

            // Reached when organisations is absent, of another type, or a single invalid org.
            return MinionOrgResponse()
        }
        else {
            return MinionOrgResponse(fault)
        }
    }

    //parses the individual Org XML elements
    private fun parseOrg(org: HashMap<String, String>): MinionOrg? {
        // appIcon is optional, but orgCode, appName, orgMobilePassword and dcUrl must all be
        // present or the org is rejected.
        val icon = org["appIcon"]
        val code = org["orgCode"]
        val name = org["appName"]
        val password = org["orgMobilePassword"]
        val dcUrl = org["dcUrl"]

        return if(code != null && name != null && password != null && dcUrl != null) {
            MinionOrg(code, password, name, dcUrl, icon)
        }
        else {
            null
        }
    }

    fun clear(context: Context) {
        val editor = getPreferences(context).edit()

        // Putting null removes each key, so a later init reads them as missing.
        editor.putString("selectedOrgCode", null)
        editor.putString("selectedOrgPassword", null)
        editor.putString("selectedOrgName", null)
        editor.putString("selectedOrgIcon", null)
        editor.putString("appSelection", null)
        editor.apply()

        // selectionOption keeps its current value until the next init or server reply.
        selectedOrg = null

    }

    fun getMinionOrgImage(): String? {
        // Null when no org is selected or the selected org has no icon.
        return selectedOrg?.appIcon
    }

    //initialises the selected org from the saved preferences
    fun init(context: Context) {
        val preferences = getPreferences(context)

        val selectedOrgCode = preferences.getString("selectedOrgCode", null)
        val selectedOrgPassword = preferences.getString("selectedOrgPassword", null)
        val selectedOrgName = preferences.getString("selectedOrgName", null)
        val selectedOrgIcon = preferences.getString("selectedOrgIcon", null)
        val selectedOrgDcUrl = preferences.getString("selectedOrgDcUrl", null)
        val selectedAppSelection = preferences.getString("appSelection", null)

        // The org is rebuilt only when all four required values were stored; otherwise selectedOrg
        // is left as it was, not cleared.
        if(selectedOrgCode != null && selectedOrgName != null && selectedOrgPassword != null && selectedOrgDcUrl != null) {
            selectedOrg = MinionOrg(selectedOrgCode, selectedOrgPassword, selectedOrgName, selectedOrgDcUrl, selectedOrgIcon)
        }

        // Without a stored value, selectionOption keeps whatever it already holds.
        if(selectedAppSelection != null) {
            selectionOption = selectedAppSelection
        }
    }

    //saves the selected org in shared preferences
    fun persist(context: Context) {
        val editor = getPreferences(context).edit()

        // With no selected org, every org key is written as null and so removed, leaving init
        // nothing to restore.
        editor.putString("selectedOrgCode", selectedOrg?.orgCode)
        editor.putString("selectedOrgPassword", selectedOrg?.password)
        editor.putString("selectedOrgName", selectedOrg?.name)
        editor.putString("selectedOrgIcon", selectedOrg?.appIcon)
        editor.putString("selectedOrgDcUrl", selectedOrg?.dcUrl)
        editor.putString("appSelection", selectionOption)

        // apply writes asynchronously and reports no failure.
        editor.apply()
    }

    //calls the DC and gets the MinionOrgs
    fun getMinionOrgs(act: Context): MinionOrgResponse? {
        // Any exception while building, sending or parsing is printed and turned into null, the
        // same result as an empty reply.
        return try {
            val serviceConnect = ServiceConnect()

            val request = buildRequest(act)

            // The application object must be a cmApp; otherwise the ClassCastException is caught
            // below.
            serviceConnect.app = act.applicationContext as cmApp
            serviceConnect.dom4jpayload = request
            serviceConnect.url = cmApp.getMasterBaseUrl(act) + "/listAvailableOrganisationsService"

            // A null reply returns null at once, skipping parsing.
            val response = serviceConnect.callService() ?: return null

            parseResponse(response)
        }
        catch(e: Exception) {
            e.printStackTrace()

            null
        }
    }
}
