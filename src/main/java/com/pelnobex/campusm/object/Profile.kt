/*
 * Immutable profile record; a null matchingRoles lets matchesRoles admit every user.
 */
package com.pelnobex.campusm.`object`

import java.util.Date

data class Profile(val profileId: String, val pocketGuideUpdated: Date, val languagePackId: String, val description: String, val tutorialRootPGCode: String, val splashImage: String, val matchingRoles: Collection<String>?) {

}
