package com.pelnobex.campusm.universalApp

/**
 * One organisation of the universal app, as listAvailableOrganisations returns it; dcUrl is the
 * platform address the app talks to once the organisation is chosen.
 */
data class MinionOrg(val orgCode: String, val password: String, val name: String, val dcUrl: String, val appIcon: String?)
