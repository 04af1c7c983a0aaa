/*
 * Extension functions check a profile group against the app: find its position among the app's raw
 * group maps, detect a prior startup for it, classify its type, and filter profiles by the user's
 * roles.
 */
@file:JvmName("ProfileGroupKt")

package com.pelnobex.campusm.`object`

import com.pelnobex.campusm.cmApp

fun ProfileGroup.containsProfile(profileId: String): Boolean = profiles.any { it.profileId == profileId }

// Parses each raw group map and returns the position of the group with this group's id, or -1.
fun ProfileGroup.findIndex(inCollection: List<*>): Int {
    val profileGroups: ArrayList<ProfileGroup> = inCollection.map {
        // Each element must be a HashMap, or this cast throws.
        it as HashMap<String, *>
        ProfileParser.parseProfileGroup(it)
    } as ArrayList<ProfileGroup>

    // If ids repeat, the first match wins.
    val matchingProfile = profileGroups.indexOfFirst { it.groupId == this@findIndex.groupId }
    return matchingProfile

}

fun ProfileGroup.findIndexInApp(app: cmApp): Int = this.findIndex(app.profileGroups)

fun Collection<Profile>.findProfile(id: String): List<Profile> = this.filterTo(ArrayList(), { it.profileId == id })

fun ProfileGroup.hasLoggedIn(app: cmApp): Boolean {
    // A doneStartup key matching the group id, or any of its profile ids, counts as logged in.
    val doneStartup: HashMap<String, Any> = app.doneStartup ?: return false

    if (doneStartup.containsKey(this.groupId)) return true

    return this.profiles.any { doneStartup.containsKey(it.profileId) }
}

/**
 * A type in neither array makes both isAuthedType and isAnonType false.
 */
val AUTH_TYPES = arrayOf(ProfileGroupType.LDAP, ProfileGroupType.SSO, ProfileGroupType.CMAUTH)

val ANON_TYPES = arrayOf(ProfileGroupType.ANON, ProfileGroupType.ANON_REG, ProfileGroupType.ADDRESS, ProfileGroupType.COUNCIL)

fun ProfileGroup.isAuthedType() = AUTH_TYPES.contains(this.type)

fun ProfileGroup.isAnonType() = ANON_TYPES.contains(this.type)

fun ProfileGroup.getAllowedProfiles(app: cmApp) = profiles.filter { it.matchesRoles(app) }

fun Profile.matchesRoles(app: cmApp): Boolean {
    // One shared role is enough, so matchingRoles [staff] against user roles [student, staff]
    // matches.
    val matchingRoles = this.matchingRoles ?: return true

    val usersRoles = app.userAppRoles

    return usersRoles.any { matchingRoles.contains(it) }
}
