package com.pelnobex.campusm.attendanceV2.util;

import android.net.Uri;

import app.helpers.AppHelpers;

import java.net.URLDecoder;

/**
 * This class helps to retrieve attendance related data from attendance screen urls.
 * It also takes care of decoding of data.
 */
public class AttendanceURLHelper {
  
  // keys
  public static final String KEY_PERSONID = "personId";
  public static final String KEY_EVENTREF = "eventRef";
  public static final String KEY_EVENT_LOCCODE = "locCode";
  public static final String KEY_EVENT_START_DATE = "start";
  public static final String KEY_EVENT_END_DATE = "end";
  public static final String KEY_EVENT_DESC1 = "desc1";
  public final static String KEY_AHE_EVENT_NAME = "aheEventName";
  public static final String KEY_ABSENCE_REASON = "absenceReason";
  public static final String KEY_OTC = "otc";
  public static final String KEY_STUDENT_EMAIL = "email";
  public static final String UTF_8_FORMAT = "UTF-8";
  
  /**
   * 
   * @param aUrl as String
   * @return absence reason as String
   */
  
  public static String getAbsenceReason( String aUrl ) {
    
    return getUriParameterAndDecode( KEY_ABSENCE_REASON, aUrl );
    
  }
  
  /**
   * Retrieves Ad hoc event name from url
   * @param aUrl
   * @return adhoc event name as String
   */
  
  public static String getAdhocEventNameFromUrl( String aUrl ) {
    return getUriParameterAndDecode( KEY_AHE_EVENT_NAME, aUrl );

  }
  
  /**
   * Retrieves event description from url
   */
  
  public static String getEventDesc1( String aUrl ) {
    return getUriParameterAndDecode( KEY_EVENT_DESC1, aUrl );

  }
 
  /**
   * Retrieves event end date from url
   * @param aUrl
   * @return end date as String
   */
  
  public static String getEventEndDateFromUrl( String aUrl ) {
    return getUriParameterAndDecode( KEY_EVENT_END_DATE, aUrl );

  }
  
  /**
   * Retrieves event location code from url
   * @param aUrl
   * @return location code as String
   */
  
  public static String getEventLocCodeFromUrl( String aUrl ) {
    return getUriParameterAndDecode( KEY_EVENT_LOCCODE, aUrl );

  }
  
  
  /**
   * Retrieves event reference from url
   * @param aUrl
   * @return event reference as String
   */
  
  public static String getEventRefFromUrl( String aUrl ) {
    return getUriParameterAndDecode( KEY_EVENTREF, aUrl );

  }
  
  /**
   * Retrieves event start date from url
   * @param aUrl 
   * @return start date as String
   */
  
  public static String getEventStartDateFromUrl( String aUrl ) {
    return getUriParameterAndDecode( KEY_EVENT_START_DATE, aUrl );

  }
  
  
  /**
   * Retrieves OTC from url
   * @param aUrl
   * @return otc as String
   */
  public static String getOTCFromUrl( String aUrl ) {
    return getUriParameterAndDecode( KEY_OTC, aUrl );

  }
  
  
  /**
   * Retrieves person id from url
   * @param aUrl
   * @return person id as String
   */
  
  public static String getPersonIdFromUrl( String aUrl ) {
    return getUriParameterAndDecode( KEY_PERSONID, aUrl );

  }

  /**
   * Retrieves user email from url
   * @param aUrl
   */
  
  public static String getStudentEmailFromUrl( String aUrl ) {
    return getUriParameterAndDecode( KEY_STUDENT_EMAIL, aUrl );

  }
  
  /**
   * Returns the decoded query parameter, or "" if the key is missing or decoding fails.
   * Uri.getQueryParameter already decodes the value once, so this call decodes it a second time; a
   * literal "+" becomes a space and a stray "%" causes the "" fallback.
   */
  public static String getUriParameterAndDecode( String aKey, String aUri ) {

    String returnString = "";

    try {
      
      Uri uri = Uri.parse( aUri );

      String aValue = uri.getQueryParameter( aKey );

      returnString = URLDecoder.decode( aValue, UTF_8_FORMAT );

    } catch( Exception e ) {
      AppHelpers.logError( e,  AppHelpers.newStringBuilder( "" ), "AttendanceURLHelper : getUriParameter : " );
    }

    return returnString;
  }

}
