/*
 * Maps profile group type strings to enum constants, and falls back to LDAP for any string it does
 * not recognise.
 */
package com.pelnobex.campusm.`object`

enum class ProfileGroupType(val type: String){
    ANON("ANON"),
    ANON_REG("ANONREG"),
    ADDRESS("ADDRESS"),
    COUNCIL("COUNCIL"),
    LDAP("AUTHGROUP"),
    SSO("SSOGROUP"),
    CMAUTH("CMAUTH"),
    OAUTH("OAUTH");

    companion object {
        fun getByValue(typeName: String) = values().find { it.type == typeName } ?: LDAP
    }
}
