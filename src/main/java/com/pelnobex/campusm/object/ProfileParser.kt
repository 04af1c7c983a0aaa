/*
 * Converts loosely typed maps, as read from a service response, into Profile, ProfileGroup and
 * GroupAuthAccess objects. parseProfileGroup reads the group's own fields, passes its nested
 * profile data through toArray, and hands each entry to parseProfile. It also builds auth access
 * with parseAuthAccess. Required fields are cast directly, so a missing or wrongly typed one
 * throws; optional fields are cast to nullable types.
 */
package com.pelnobex.campusm.`object`

import com.pelnobex.campusm.Dbg
import com.pelnobex.campusm.util.timetable.util.convertDateString

object ProfileParser {
  const val TAG: String = "ProfileParser"

  fun parseAuthAccess(authAccess: HashMap<String, *>?): GroupAuthAccess? {
    // A null map means the group has no auth access, so null is returned rather than an empty
    // object.
    authAccess ?: return null
  
    return GroupAuthAccess(
      authAccess["accessType"] as String?,
      authAccess["authUsername"] as String?,
      authAccess["authPrompt"] as String?,
      authAccess["authEndpoint"] as String?,
      authAccess["ldapServiceAccess"] as String?,
      authAccess["authFailureMessage"] as String?,
      authAccess["authEndpointProxyUrl"] as String?,
      authAccess["authPassword"] as String?)
  }
  
  fun parseProfile(profileMap: HashMap<String, *>): Profile {
    val profileId = profileMap["profileId"] as String
    // A null result from the date conversion throws NullPointerException here.
    val pocketGuideUpdated = (profileMap["pocketGuideUpdated"] as String).convertDateString()!!
    val languagePackId = profileMap["languagePackId"] as String
    val description = profileMap["description"] as String
    val tutorialRootPGCode = profileMap["tutorialRootPGCode"] as String
    val splashImage = profileMap["splashImage"] as String
    // Roles may arrive as a list or as a map holding them under roleName; toArray gives a
    // collection in either case.
    val matchingRoles = toArray<String>(profileMap["matchingRoles"], "roleName")
  
    return Profile(
      profileId,
      pocketGuideUpdated,
      languagePackId,
      description,
      tutorialRootPGCode,
      splashImage,
      matchingRoles
  
    )
  }
  
  fun parseProfileGroup(profileGroupMap: HashMap<String, *>): ProfileGroup {
    val groupId = profileGroupMap["groupId"] as String
    val sortOrder = (profileGroupMap["sortOrder"] as String).toInt()
    val profileData = profileGroupMap["profiles"]
  
    // A bare collection, or a map with a profile key, goes through toArray: {profile: {...}} gives
    // one Profile and {profile: [a, b]} gives two.
    val profiles: List<Profile> = when {
      profileData is HashMap<*, *> && profileData.containsKey("profile") ||
        profileData is Collection<*> -> toArray<HashMap<String, *>>(profileData, "profile").map {
        parseProfile(
          it)
      }
      else -> {
        try {
          when (profileData) {
            is HashMap<*, *> -> listOf(parseProfile(profileData["HashMap"] as HashMap<String, *>))
            else -> null
          }
        } catch (e: Exception) {
          Dbg.e(TAG, "error parsing ProfileGroup profiles", e)
          null
        } ?: emptyList()
      }
    }
  
    val description = profileGroupMap["description"] as String
    val authAccess = profileGroupMap["authAccess"] as HashMap<String, *>?
    val type = ProfileGroupType.getByValue(profileGroupMap["type"] as String)
  
    val parsedAuthAccess = parseAuthAccess(authAccess)
    val subtype = profileGroupMap["subtype"] as String?
    val serviceAccessId = profileGroupMap["serviceAccessId"] as String?
  
    return ProfileGroup(
      groupId,
      sortOrder,
      profiles,
      description,
      parsedAuthAccess,
      type,
      subtype,
      serviceAccessId)
  }
  
  /**
   * Turns a value that may be a single item or a list into a collection. A collection is returned
   * as it is. For a map, the searchKey entry is returned, wrapped in a one-element list unless it
   * is already a collection. Anything else gives an empty collection. The casts to T are
   * unchecked.
   */
  fun <T : Any> toArray(value: Any?, searchKey: String): Collection<T> {
    val values =
      when (value) {
        is Collection<*> -> value as Collection<T>
        is HashMap<*, *> -> {
          when (val obj = value[searchKey]) {
            is Collection<*> ->
              value[searchKey]
                .run { this as Collection<T> }
            else -> listOf(obj as T)
          }
        }
        else -> null
      }
    return values ?: emptyList()
  }
}
