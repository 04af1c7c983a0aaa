/*
 * Picks and constructs the TTService subclass for the calendar ("CAL") service, based on that
 * service's configuration map held by the app. getProfileType maps the configuration to a
 * ProfileType, and getTTService switches on it; for OAuth it also looks up the stored access token
 * and the user id. Any exception during selection or construction is printed and null is returned,
 * so callers must handle a null service.
 */
package com.pelnobex.campusm.util.timetable.services;

import android.content.Context;

import com.pelnobex.campusm.cmApp;

import java.util.HashMap;
import java.util.Map;

public class TTServiceCreator {

    /**
     * ssoHost wins over everything else. Otherwise only an accessType of exactly "CMAUTH" or
     * "OAUTH" (case-sensitive) selects those profiles, and everything else is SIMPLE. So {ssoHost,
     * accessType=OAUTH} gives SSO_PROFILE, and accessType "oauth" gives SIMPLE.
     */
    public static TTService.ProfileType getProfileType(cmApp appObj) {
        TTService.ProfileType profileType = null;

        Map<String, String> serviceDetails = appObj.getDetailsForService("CAL");

        if (serviceDetails.containsKey("ssoHost")) {
            profileType = TTService.ProfileType.SSO_PROFILE;
        } else {

            String accessType = null;

            if (serviceDetails.containsKey("accessType")) {
                accessType = serviceDetails.get("accessType");
            }

            if ((accessType != null && accessType.equals("CMAUTH"))) {
                profileType = TTService.ProfileType.CMAUTH_PROFILE;
            } else if (accessType != null && accessType.equals("OAUTH")) {
                profileType = TTService.ProfileType.OAUTH_PROFILE;
            }
            else {
                profileType = TTService.ProfileType.SIMPLE;
            }

        }

        return profileType;
    }

    /**
     * Returns null when the configuration has no userid key.
     */
    public static String getAccessId(cmApp appObj) {

        String userId = null;
        Map<String, String> serviceDetails = appObj.getDetailsForService("CAL");
        if (serviceDetails.containsKey("userid")) {
            userId = serviceDetails.get("userid");
        }
        return userId;

    }

    public static TTService getTTService(Context context) {
        TTService service = null;

        cmApp appContext = (cmApp) context.getApplicationContext();

        try {
            // Construct TTService object based on user profile
            switch (getProfileType(appContext)) {
                // All of these profiles share TTSimpleService.
                case ANON_PROFILE:
                case SIMPLE:
                case LDAP_PROFILE:
                case GUEST_PROFILE:
                case COUNCIL_PROFILE:

                    service = new TTSimpleService(context);
                    break;

                case SSO_PROFILE:

                    service = new TTSsoService(context);
                    break;

                case CMAUTH_PROFILE:

                    service = new TTCMAUTHService(context);
                    break;

                case OAUTH_PROFILE:

                    Map<String, String> serviceDetails = appContext.getDetailsForService("CAL");
                    String userId = serviceDetails.get("userid");
                    // Stays null when there is no userid, no token record or no "token" key; the
                    // OAuth service is still built with a null token.
                    String accessToken = null;
                    if (userId != null) {
                        HashMap<String, Object> tokenObj = appContext.getToken(userId, "accessToken", serviceDetails.get("oAuthScope"));

                        if (tokenObj != null) {
                            if (tokenObj.containsKey("token")) {
                                accessToken = (String) tokenObj.get("token");
                            }
                        }
                    }
                    // Reads the same userid entry as above, so accessId equals userId.
                    String accessId = getAccessId(appContext);
                    service = new TTOAuthService(context, accessToken, accessId);

                    break;
            }
        } catch (Exception e) {
            // service stays null here, and null is what the caller receives.
            e.printStackTrace();
        }

        return service;
    }
}
