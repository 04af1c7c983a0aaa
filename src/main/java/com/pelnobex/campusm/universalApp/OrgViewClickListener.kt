/*
 * On a row click, passes the row's bound org to the adapter, and rows without one do nothing.
 */
package com.pelnobex.campusm.universalApp

import android.view.View

class OrgViewClickListener(private val viewHolder: OrgSelectAdapter.OrgViewHolder, private val adapter: OrgSelectAdapter) : View.OnClickListener {
    override fun onClick(v: View?) {
        val org = viewHolder.org
        if(org != null) {
            adapter.onSelect(org)
        }
    }
}
