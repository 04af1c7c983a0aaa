/*
 * Stores and reads one token string in shared preferences under MOODLE_TOKEN. The web client saves
 * it from a navigation to MOODLE_TOKEN_CALLBACK, and the fragment reads it back to hand to the
 * page.
 */
package com.pelnobex.campusm.iaap;

import android.content.Context;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.helper.SharedPreferencesHelper;

public class TokenManager {

    public static final String MOODLE_TOKEN = "MoodleToken";
    
    public static final String MOODLE_TOKEN_CALLBACK = "campusm://token=";
    
    public String getMoodleToken( Context context ){
       return SharedPreferencesHelper.getString( context, MOODLE_TOKEN );
    }
    
    public void saveMoodleToken( Context context, String url ){
        try{
            if( url != null && ! url.equals( "" ) ) {
                /** campusm://token=token */
                /** after splitting on the callback prefix, [1] holds the token value */
                String params = url;
                String[] startegyHeader = null;

                startegyHeader = params.split( MOODLE_TOKEN_CALLBACK );
            
                if( startegyHeader != null && startegyHeader.length > 0 ) {

                    // An empty token is never stored, so the previously saved value stays.
                    if( !startegyHeader[1].equals( "" ) ) {
                        SharedPreferencesHelper.setString( context, MOODLE_TOKEN, startegyHeader[1] );
                    }
                }
            }
        }
        catch( Exception e ){
            AppHelpers.logError( e, new StringBuilder(), "TokenManager : saveMoodleToken :" );
        }
    }
}
