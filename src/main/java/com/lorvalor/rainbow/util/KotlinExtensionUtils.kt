/*
 * Extension helpers for section maps, list filtering, toasts and finishing an activity with a
 * result. The section map always gets comics and horoscopes entries on top of the given sections.
 */
package com.lorvalor.rainbow.util

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.model.Section
import com.lorvalor.rainbow.model.SectionConfig

private fun List<Section>.toMap(): Map<String, SectionConfig> =
    associate { it.id to SectionConfig(it.id, it.name, it.isSponsored) }

/**
 * A null list yields only the two fixed entries. put overwrites any given section whose id is
 * comics or horoscopes, and associate keeps the last of duplicate ids.
 */
fun List<Section>?.toRainbowSectionsIdsMap(): Map<String, SectionConfig> =
    (this?.toMap() ?: mapOf()).toMutableMap().apply {
        put("comics", SectionConfig("comics", "Comics", false))
        put(
            "horoscopes",
            SectionConfig("horoscopes", "Horoscopes", false)
        )
    }

fun <T : Any> List<T?>.filterListNoNulls(): MutableList<T> = filterNotNull().toMutableList()

fun <T> List<T>.filterList(condition: Condition<T>): MutableList<T> = filter {
    condition.isSatisfy(it)
}.toMutableList()

fun Activity.toast(message: CharSequence, duration: Int) =
    Toast.makeText(this, message, duration).show()

fun Context.showCustomRainbowToast(message: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
    val layout = LayoutInflater.from(this)?.inflate(R.layout.layout_success_toast, null)
    // The message is set only when the layout inflated and contains the TextView.
    layout?.findViewById<TextView>(R.id.pw_success_toast)?.apply {
        text = message
    }
    Toast(applicationContext).apply {
        // Places the toast at top centre, shifted 150 pixels down from the top edge.
        setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 150)
        setDuration(duration)
        view = layout
    }.show()
}

fun Activity.setResultAndFinish(resultCode: Int) {
    // The result is set before finish so the calling activity receives it.
    setResult(resultCode)
    finish()
}
