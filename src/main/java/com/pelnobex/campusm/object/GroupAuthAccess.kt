/*
 * Holds a profile group's authentication settings, each field a nullable string.
 */
package com.pelnobex.campusm.`object`

data class GroupAuthAccess(val accessType: String?, val authUsername: String?, val authPrompt: String?, val authEndpoint: String?, val ldapServiceAccess: String?, val authFailureMessage: String?, val authEndpointProxyUrl: String?, val authPassword: String?)
