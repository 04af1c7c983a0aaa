package com.pelnobex.campusm.universalApp

/**
 * The outcome of listAvailableOrganisations: either the fault text in error, or the labels of the
 * org picker and the organisations. All fields default to null, which is the empty answer.
 */
data class MinionOrgResponse(
        val error: String? = null,
        val mainLabel: String? = null,
        val secondaryLabel: String? = null,
        val searchLabel: String? = null,
        val orgsList: List<MinionOrg>? = null
)
