package com.pelnobex.campusm.universalApp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnobex.campusm.bigskyu.R
import com.pelnobex.campusm.startup.Main
import com.pelnobex.campusm.util.DataHelper

/**
 * Lists the organisations fetched by Main and filters them while the user types. Choosing one
 * stores it and starts Main again, which then goes on with that organisation's start-up.
 */
class OrgSelectActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_org_select)
        supportActionBar?.hide()

        val adapter = OrgSelectAdapter(UniversalAppMinionsManager.minionOrgs, UniversalAppMinionsManager.searchByName) { org ->
            selectOrg(org)
        }
        val orgList = findViewById<RecyclerView>(R.id.orgList)
        orgList.layoutManager = LinearLayoutManager(this)
        orgList.adapter = adapter

        findViewById<View>(R.id.orgSelectBack).setOnClickListener(OrgSelectBackClickListener(this))

        val orgPicker = findViewById<EditText>(R.id.orgPicker)
        orgPicker.hint = UniversalAppMinionsManager.searchLabel.ifEmpty { DataHelper.getDatabaseString(this, R.string.lp_search) }
        orgPicker.doAfterTextChanged { adapter.filter(it?.toString() ?: "") }
        // The keyboard is asked for once the shared-element transition from the welcome screen has
        // run.
        orgPicker.postDelayed(ShowOrgPickerKeyboardRunnable(this), resources.getInteger(android.R.integer.config_mediumAnimTime).toLong())
    }

    private fun selectOrg(org: MinionOrg) {
        UniversalAppMinionsManager.selectedOrg = org
        UniversalAppMinionsManager.persist(this)

        val intent = Intent(this, Main::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
