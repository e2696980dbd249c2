package com.cydaren.incometax

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Starts the launcher activity as Android does and lets its posted work run. */
fun startApp(): ActivityController<TaxCalculatorActivity> =
    Robolectric.buildActivity(TaxCalculatorActivity::class.java).setup().also { idle() }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Every text shown below the view, in layout order. */
fun texts(view: View): List<String> = when (view) {
    is ViewGroup -> (0 until view.childCount).map { view.getChildAt(it) }
        .filter { it.visibility == View.VISIBLE }.flatMap { texts(it) }
    is TextView -> listOf(view.text.toString())
    else -> emptyList()
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** The page of the given tab (0 incomes, 1 deductions, 2 result), shown first. */
fun TaxCalculatorActivity.page(index: Int): RecyclerView {
    findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabs).getTabAt(index)!!.select()
    idle()
    val fragment: Fragment = supportFragmentManager.findFragmentByTag("f$index")!!
    return fragment.requireView().findViewById<RecyclerView>(R.id.paramList).also {
        it.measure(0, 0)
        it.layout(0, 0, 1080, 8000)
    }
}

/** The row of the page that shows the given label. */
fun RecyclerView.row(label: String): View =
    (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(R.id.itemLabel).text == label }
