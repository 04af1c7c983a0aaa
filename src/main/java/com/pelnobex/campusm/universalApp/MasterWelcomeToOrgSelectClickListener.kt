/*
 * Starts OrgSelectActivity from the welcome screen with a shared-element transition, so the input
 * background, org picker field and search icon appear to carry over into the next screen.
 */
package com.pelnobex.campusm.universalApp

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import com.pelnobex.campusm.bigskyu.R

class MasterWelcomeToOrgSelectClickListener(private val activity: MasterAppWelcomeActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        val intent = Intent(activity, OrgSelectActivity::class.java)

        val androidPairs = ArrayList<Pair<View, String>>()
        // Each string is a transition name, and the next screen's views need the same names for
        // the animation to pair them.
        androidPairs.add(Pair.create(activity.findViewById<View>(R.id.inputBackground), "orgSelectBackground"))
        androidPairs.add(Pair.create(activity.findViewById<View>(R.id.orgPicker) as EditText?, "orgSelectText"))
        androidPairs.add(Pair.create(activity.findViewById<View>(R.id.search_icon) as ImageView?, "orgSelectIcon"))

        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, *androidPairs.toTypedArray())
        activity.startActivity(intent, options.toBundle())
    }
}
