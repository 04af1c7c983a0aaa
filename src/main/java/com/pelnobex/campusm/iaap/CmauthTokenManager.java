package com.pelnobex.campusm.iaap;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Picks up a CMAUTH token that the server sets as the cmAuthToken cookie while a sign-in request
 * (LDAP/SSO profile group, or a service call) passes through HttpClientGenerator, and stores it in
 * cmApp for the given service access id.
 */
public class CmauthTokenManager {

    public static final String CMAUTH_TOKEN_COOKIE = "cmAuthToken";

    /**
     * Looks through the Set-Cookie headers of one response. Without a service access id there is
     * nothing to store the token under, so nothing is read.
     */
    public void parseCMAUTHTokenForLDAP( URL url, Map<String, List<String>> headerFields, cmApp app, String serviceAccessId ) {
        if( headerFields == null || app == null || serviceAccessId == null || serviceAccessId.equals( "" ) )
            return;

        try {
            for( Map.Entry<String, List<String>> header : headerFields.entrySet() ) {
                if( header.getKey() == null || !header.getKey().equalsIgnoreCase( "Set-Cookie" ) || header.getValue() == null )
                    continue;

                for( String cookie : header.getValue() ) {
                    /** name=value comes before the first ';' (the attributes follow it) */
                    String pair = cookie.split( ";" )[0].trim();
                    if( pair.startsWith( CMAUTH_TOKEN_COOKIE + "=" ) ) {
                        String token = pair.substring( CMAUTH_TOKEN_COOKIE.length() + 1 );
                        if( !token.equals( "" ) ) {
                            app.setCMAUTHToken( serviceAccessId, token );
                            Dbg.d( "CmauthTokenManager", "CMAUTH token received from " + ( url != null ? url.getHost() : "" ) );
                        }
                    }
                }
            }
        }
        catch( Exception e ) {
            AppHelpers.logError( e, new StringBuilder(), "CmauthTokenManager : parseCMAUTHTokenForLDAP : " );
        }
    }
}
