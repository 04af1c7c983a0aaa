package com.pelnobex.campusm.universalApp

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnobex.campusm.bigskyu.R
import com.squareup.picasso.Picasso

/**
 * The organisations of the org select screen. With searchByName the list shows every organisation
 * whose name contains the typed text; otherwise an organisation only shows once its org code is
 * typed in full.
 */
class OrgSelectAdapter(private val orgs: Collection<MinionOrg>,
                       private val searchByName: Boolean,
                       private val onOrgSelected: (MinionOrg) -> Unit) : RecyclerView.Adapter<OrgSelectAdapter.OrgViewHolder>() {

    private var shownOrgs: List<MinionOrg> = matching("")

    class OrgViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var org: MinionOrg? = null
        val orgName: TextView = itemView.findViewById(R.id.orgName)
        val orgIcon: ImageView = itemView.findViewById(R.id.orgIcon)
    }

    private fun matching(text: String): List<MinionOrg> {
        val query = text.trim()
        return if (searchByName) {
            orgs.filter { it.name.contains(query, ignoreCase = true) }
        } else {
            orgs.filter { query.isNotEmpty() && it.orgCode.equals(query, ignoreCase = true) }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun filter(text: String) {
        shownOrgs = matching(text)
        notifyDataSetChanged()
    }

    fun onSelect(org: MinionOrg) {
        onOrgSelected(org)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrgViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_org, parent, false)
        val holder = OrgViewHolder(view)
        view.setOnClickListener(OrgViewClickListener(holder, this))
        return holder
    }

    override fun onBindViewHolder(holder: OrgViewHolder, position: Int) {
        val org = shownOrgs[position]
        holder.org = org
        holder.orgName.text = org.name
        val icon = org.appIcon
        if (icon.isNullOrEmpty()) {
            // A recycled holder may still be loading the icon of its previous org.
            Picasso.get().cancelRequest(holder.orgIcon)
            holder.orgIcon.setImageDrawable(null)
        } else {
            Picasso.get().load(icon).into(holder.orgIcon)
        }
    }

    override fun getItemCount(): Int = shownOrgs.size
}
