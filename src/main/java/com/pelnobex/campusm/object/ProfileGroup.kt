/*
 * Typed group of profiles; its groupId and type drive the lookup, login and category extensions.
 */
package com.pelnobex.campusm.`object`

data class ProfileGroup(val groupId: String, val sortOrder: Int, val profiles: Collection<Profile>, val description: String, val authAccess: GroupAuthAccess?, val type: ProfileGroupType, val subType: String?, val serviceAccessId: String?) {

}
