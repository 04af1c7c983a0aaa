package com.pelnobex.campusm.universalApp

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pelnobex.campusm.bigskyu.R
import com.pelnobex.campusm.util.DataHelper

/**
 * First screen of the universal app: the labels of listAvailableOrganisations and a search field
 * that only opens the org select screen, where the organisations are listed and filtered.
 */
class MasterAppWelcomeActivity : AppCompatActivity() {

    /**
     * Opens the org select screen; shared by the search field, its icon and its background.
     */
    val onClick: View.OnClickListener = MasterWelcomeToOrgSelectClickListener(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_master_app_welcome)
        supportActionBar?.hide()

        findViewById<TextView>(R.id.mainLabel).text = UniversalAppMinionsManager.mainLabel
        findViewById<TextView>(R.id.secondaryLabel).text = UniversalAppMinionsManager.secondaryLabel

        val orgPicker = findViewById<EditText>(R.id.orgPicker)
        orgPicker.hint = UniversalAppMinionsManager.searchLabel.ifEmpty { DataHelper.getDatabaseString(this, R.string.lp_search) }
        // Typing happens on the org select screen, so no keyboard is shown here; the first tap
        // focuses the field and OrgPickerFocusListener opens that screen.
        orgPicker.showSoftInputOnFocus = false
        orgPicker.onFocusChangeListener = OrgPickerFocusListener(this)
        orgPicker.setOnClickListener(onClick)
        findViewById<View>(R.id.search_icon).setOnClickListener(onClick)
        findViewById<View>(R.id.inputBackground).setOnClickListener(onClick)
    }
}
