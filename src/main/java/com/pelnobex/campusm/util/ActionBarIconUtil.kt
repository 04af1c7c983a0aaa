/*
 * Shows the organisation image as the action bar icon, spaced from the title. If
 * UniversalAppMinionsManager supplies an image URL, Picasso loads it asynchronously and the
 * callback scales and pads the bitmap before setting it. With no URL, a bundled drawable is set at
 * once. A failed load only logs, so the bar keeps whatever icon it had.
 */
package com.pelnobex.campusm.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue

import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat

import com.pelnobex.campusm.Dbg
import com.pelnobex.campusm.bigskyu.R
import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

fun setActionBarIcon(context: Context, actionBar: ActionBar?) {
    actionBar?.let {
        // Home and title must both be shown for the icon set below to appear next to the title.
        it.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_SHOW_TITLE)
        UniversalAppMinionsManager.getMinionOrgImage()?.let { urlIcon ->
            Picasso.get().load(urlIcon).into(object : Target {
                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                    // A failed load is only logged; no fallback icon is set.
                    Dbg.e("ActionBarUtil", e?.message)
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    // Sizes are in dp and converted to pixels. At density 2.0 this gives a 72 px
                    // icon and 16 px spacing.
                    val actionBarIconSize = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 36.toFloat(), context.resources.displayMetrics).toInt()
                    val iconSpacingFromAppTitle = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 8.toFloat(), context.resources.displayMetrics).toInt()
                    // A null bitmap leaves the icon unchanged.
                    bitmap?.run {
                        // scale the icon and pad its right side to space it from the title
                        it.setIcon(BitmapDrawable(context.resources,
                            Bitmap.createScaledBitmap(this, actionBarIconSize, actionBarIconSize, true)
                                .let {
                                    // The new bitmap is wider than the scaled icon by the spacing,
                                    // e.g. 88x72 for a 72 px icon. The extra right-hand columns
                                    // stay blank.
                                    Bitmap.createBitmap(
                                        it.width + iconSpacingFromAppTitle, it.height,
                                        Bitmap.Config.ARGB_8888).apply {
                                        // An identity matrix draws the icon at the top-left, so
                                        // all of the padding ends up on the right.
                                        Canvas(this).drawBitmap(it, Matrix(), null)
                                    }
                                }
                        ))
                    }
                }
            })
        } ?: it.setIcon(ContextCompat.getDrawable(context, R.drawable.ab_space_between_icon_and_title_ic))
    }
}
