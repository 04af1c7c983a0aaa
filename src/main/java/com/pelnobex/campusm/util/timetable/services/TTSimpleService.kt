/*
 * Implements the SIMPLE timetable profile. Each call builds a dom4j XML request in the BaseURL
 * namespace with the stored credentials, sends it through a new ServiceConnect, and sorts the
 * reply map into a fault, a status error or data. Both suspend functions wrap this in
 * suspendCoroutine and pass a listener whose response adapter resumes the caller. The outcome
 * therefore reaches the caller only through the listener's callbacks. Credentials and details are
 * looked up per service name, and the URL falls back to the app defaults.
 */
package com.pelnobex.campusm.util.timetable.services

import android.content.Context
import com.pelnobex.campusm.Dbg
import com.pelnobex.campusm.bigskyu.R
import com.pelnobex.campusm.calendar.CalendarItem
import com.pelnobex.campusm.connection.ServiceConnect
import com.pelnobex.campusm.util.DataHelper
import com.pelnobex.campusm.util.NetworkHelper.createdom4jElementWithContent
import com.pelnobex.campusm.util.timetable.data.TTResponse
import com.pelnobex.campusm.util.timetable.main.CalendarCache
import com.pelnobex.campusm.util.timetable.util.TTResponseListener
import com.pelnobex.campusm.util.timetable.util.toServiceString
import java.util.Calendar
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.dom4j.DocumentHelper
import org.dom4j.Namespace
import org.dom4j.QName

@Suppress("DEPRECATION")
class TTSimpleService(act: Context?) :
        TTService(act, ProfileType.SIMPLE) {

    companion object {
        @Deprecated("") const val BaseURL = "http://timetable.example/ns"
        @Deprecated("") const val UsernameKey = "username"
        @Deprecated("") const val PasswordKey = "password"
        @Deprecated("") const val CalendarViewsEndpoint = "calendarViews"
        @Deprecated("") const val CalendarItemsEndpoint = "retrieveCalendar"

        @Deprecated("") const val BaseURLKey    = "baseURL"

        @Deprecated("") const val AuthPassKey   = "authPass"
        @Deprecated("") const val AuthUserKey   = "authUser"
        @Deprecated("") const val ServiceURLKey = "serviceURL"

        @Deprecated("") const val CalendarViewsResponseKey = "calendarViewsResponse"
        @Deprecated("") const val CalendarViewKey = "calViews"

        @Deprecated("") const val ReturnStatusKey = "returnStatus"
        @Deprecated("") const val FaultStringKey  = "faultstring"
        @Deprecated("") const val ReturnTypeKey   = "type"
        @Deprecated("") const val DescriptionKey  = "desc"


        @Deprecated("") const val TypeError            = "E"
        @Deprecated("") const val TypeInformationError = "I"

        @Deprecated("") private val loginRequireDescriptions = arrayOf(
                "Not authorised",
                "password is empty"
        )

    }

    val TAG = TTSimpleService::class.simpleName

    /**
     * True when s equals one of loginRequireDescriptions, ignoring case, with no substring match.
     * "NOT AUTHORISED" gives true, while "Not authorised." gives false because of the trailing
     * period.
     */
    private fun isLoginRequiredMessage(s: String): Boolean {
        return loginRequireDescriptions.map { it.equals(s, true) }.any { it }
    }

    /**
     * The coroutine resumes only when the listener passes a response to
     * CalendarViewsResponseListener; a path that calls no listener method leaves the caller
     * suspended.
     */
    override suspend fun callGetCalendarViews(calendarServiceName: String): TTResponse<Collection<CalendarCache>> = suspendCoroutine { cont ->

        val responseListener = CalendarViewsResponseListener(cont)
        // Every branch below ends in exactly one call on this listener, and that call is how the
        // result reaches responseListener and the suspended caller.
        val listener =
                CalendarViewsListener(
                        this,
                        responseListener
                )

            val credentials: MutableMap<String,String>? = app.getCredentialsForService(calendarServiceName)
            val details: MutableMap<String,String>      = app.getDetailsForService(calendarServiceName)

            // A missing or empty credential map asks for re-authentication without sending any
            // request.
            if( credentials == null || credentials.isEmpty() ){
                listener.onReauthRequired()
            }
            else{
                val client  = ServiceConnect()
                val xmlPayload  = DocumentHelper.createDocument()
                val rootNamespace = Namespace("",BaseURL)
                val serviceNode     = xmlPayload.addElement(QName(CalendarViewsEndpoint,rootNamespace))

                createdom4jElementWithContent(serviceNode,UsernameKey,credentials[UsernameKey])
                createdom4jElementWithContent(serviceNode,PasswordKey,credentials[PasswordKey])
                client.app          = app
                client.dom4jpayload = xmlPayload
                client.proxyAddress = details["proxyAddress"]
                client.proxyKey     = details["proxyKey"]
                client.proxyUrl     = details["proxyUrl"]
                client.uniProxy     = true
                // Basic auth is set only when both user and password are present; either one alone
                // leaves both unset.
                if(details[AuthUserKey] != null && details[AuthPassKey] != null){
                    client.basicAuthUser     = details[AuthUserKey]
                    client.basicAuthPassword = details[AuthPassKey]
                }

                val endpoint = details[ServiceURLKey]
                if(endpoint != null && !endpoint.isBlank())
                    client.url = endpoint
                else
                    client.url = app.defaults.getProperty(BaseURLKey) + "/" + CalendarViewsEndpoint

                // callService returns the reply map directly; a null result is treated as a
                // connection failure below.
                val dict = client.callService()

                if(dict != null){
                    // Any faultstring, whatever its text, is reported as the generic connection
                    // error.
                    if(dict[FaultStringKey] != null){
                        listener.handleError(DataHelper.getDatabaseString(app.getString(R.string.lp_connectionError)))
                    }
                    else{
                        var returnStatus: Any? = dict[ReturnStatusKey]
                        // The status map is cast without a check, and its type and desc are cast
                        // to String, so a missing or non-string value throws instead of reaching
                        // the listener.
                        if(returnStatus != null && returnStatus is Map<*,*>){
                            returnStatus as Map<String,String>
                            val type  = returnStatus[ReturnTypeKey] as String
                            val desc  = returnStatus[DescriptionKey] as String

                            // Only an "E" whose desc is a login phrase stops here. Any other "E"
                            // description, and any type besides "E" or "I", falls through to the
                            // response check below.
                            if(type == TypeError){
                                if( isLoginRequiredMessage(desc) ) {
                                    listener.onReauthRequired()
                                    // Returning from the block does not resume the continuation;
                                    // the resume comes only from the listener call just made.
                                    return@suspendCoroutine
                                }
                            }
                            else if(type == TypeInformationError){
                                // The localised error prefix is joined directly to desc, with no
                                // separator added.
                                listener.handleError(DataHelper.getDatabaseString(app.getString(R.string.lp_Error1)) + desc)
                                return@suspendCoroutine
                            }

                        }

                        val calendarViewsResponse = dict[CalendarViewsResponseKey]
                        // The response entry must be a HashMap instance; any other Map
                        // implementation is reported as a connection error.
                        if(calendarViewsResponse == null || !(calendarViewsResponse is HashMap<*,*>)){
                            listener.handleError(DataHelper.getDatabaseString(app.getString(R.string.lp_connectionError)))
                        }
                        else
                            listener.finishedParsingData(dict)
                    }
                }
                else{
                    listener.handleError(DataHelper.getDatabaseString(app.getString(R.string.lp_connectionError)))
                }
            }
    }

    override suspend fun callRetrieveCalendarOnThread(calType: String, startDate: Calendar, endDate: Calendar, status: Int): TTResponse<Collection<CalendarItem>> {

        return suspendCoroutine { cont ->

            val responseListener = CalendarItemsResponseListener(cont)
            val listener =
                    RetrieveCalendarListener(
                            this,
                            calType,
                            responseListener
                    )

            val func = Dbg.getMethodTag(TAG, "getCalendarItems")

            // Unlike callGetCalendarViews, missing credentials do not stop the call; the request
            // is sent without username and password elements.
            val theUsername = app.getCredentialsForService(calType)
            val theDetails  = app.getDetailsForService(calType)

            val client  = ServiceConnect()
            val xmlPayload  = DocumentHelper.createDocument()
            val rootNamespace = Namespace("",TTSimpleService.BaseURL)
            val serviceNode     = xmlPayload.addElement(QName(CalendarItemsEndpoint,rootNamespace))

            if(theUsername != null){
                createdom4jElementWithContent(serviceNode,UsernameKey,theUsername[UsernameKey])
                createdom4jElementWithContent(serviceNode,PasswordKey,theUsername[PasswordKey])
            }
            createdom4jElementWithContent(serviceNode,"calType",calType)
            createdom4jElementWithContent(serviceNode,"start",toServiceString(startDate))
            createdom4jElementWithContent(serviceNode,"end",toServiceString(endDate))
            client.app          = app
            client.dom4jpayload = xmlPayload
            client.proxyAddress = theDetails["proxyAddress"]
            client.proxyKey     = theDetails["proxyKey"]
            client.proxyUrl     = theDetails["proxyUrl"]
            client.uniProxy     = true
            // These literal keys are the same strings as AuthUserKey and AuthPassKey, and basic
            // auth needs both.
            if(theDetails["authUser"] != null && theDetails["authPass"] != null){
                client.basicAuthUser     = theDetails["authUser"]
                client.basicAuthPassword = theDetails["authPass"]
            }
            // The default URL is used when serviceURL is absent or exactly empty. Unlike the views
            // path, a whitespace-only value such as " " is used as the URL.
            if(!theDetails.containsKey("serviceURL") || theDetails["serviceURL"] == ""){
                client.url = app.defaults.getProperty(TTSimpleService.BaseURLKey) + "/" + TTSimpleService.CalendarItemsEndpoint
            }
            else if(theDetails.containsKey("serviceURL")){
                client.url = theDetails["serviceURL"]
            }

            val sysTime: Long = System.currentTimeMillis()
            val dict = client.callService()
            Dbg.d(
                    func,
                    "Networking for $calType, done. Took: ${System.currentTimeMillis() - sysTime}ms"
            )

            // The checks run in a fixed order, so a reply holding both faultstring and
            // retrieveCalendarResponse is reported as an error and its data is ignored.
            if(dict == null){
                listener.handleError(DataHelper.getDatabaseString(app.getString(R.string.lp_connectionError)))
            }
            else if(dict.get("faultstring") != null){
                // A string fault is passed through verbatim; a fault of any other type gives
                // handleError(null).
                if(dict.get("faultstring") is String){
                    listener.handleError(dict["faultstring"] as String)
                }
                else{
                    listener.handleError(null)
                }
            }
            else if(dict.get("returnStatus") != null){
                // The same unchecked casts as the views path apply: a non-map status or a
                // non-string type throws.
                val returnStatus = dict["returnStatus"] as Map<String,String>
                val type  = returnStatus["type"] as String
                // Only "E" and "I" carry a description; any other type is reported as an
                // unknown error.
                when(type) {
                    "E" -> {
                        val desc: String = returnStatus["desc"] as String
                        // Login phrases ask for re-authentication. Other "E" descriptions go
                        // through DataHelper.getDatabaseString, while an "I" description below is
                        // passed raw.
                        if( isLoginRequiredMessage(desc) ){
                            listener.onReauthRequired()
                        }
                        else{
                            listener.handleError(DataHelper.getDatabaseString(desc))
                        }
                    }
                    "I" -> {
                        val desc = returnStatus["desc"] as String
                        listener.handleError(desc)
                    }
                    else -> {
                        listener.handleError("Unknown error occurred")
                    }
                }
            }
            else if(dict["retrieveCalendarResponse"] != null) {
                val rootObj = (dict["retrieveCalendarResponse"] as Map<String, Any>)["calendar"]
                listener.finishedParsingData(dict)
            }
            else{
                // A reply with none of the expected keys is reported generically, and the whole
                // map is logged.
                listener.handleError("Unknown error occurred")
                Dbg.e(func, "unknown error parsing data: $dict")
            }
        }
    }

    override fun callAEK(url: String, sName: String) {
    }

    override fun callGetDirectoryList(aSearchTerm: String, serviceName: String) {

    }

    /**
     * Bridges the listener callback to the suspended caller by resuming cont with the response. A
     * second onComplete on the same instance throws, since a continuation can be resumed only
     * once.
     */
    private class CalendarViewsResponseListener(private val cont: Continuation<TTResponse<Collection<CalendarCache>>>): TTResponseListener<Collection<CalendarCache>> {
        override fun onComplete(response: TTResponse<Collection<CalendarCache>>) {
            cont.resume(response)
        }
    }

    private class CalendarItemsResponseListener(private val cont: Continuation<TTResponse<Collection<CalendarItem>>>): TTResponseListener<Collection<CalendarItem>> {
        override fun onComplete(response: TTResponse<Collection<CalendarItem>>) {
            cont.resume(response)
        }
    }
}
