package com.cydaren.incometax

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import com.cydaren.ads.AdNetwork
import com.cydaren.ads.AppLovinNetwork
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Starts the launcher activity as Android does and lets its posted work run. */
fun startApp(): ActivityController<TaxCalculatorActivity> =
    Robolectric.buildActivity(TaxCalculatorActivity::class.java).setup().also { idle() }

fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

/** Every text shown below the view, in layout order. */
fun texts(view: View): List<String> = when (view) {
    is ViewGroup -> (0 until view.childCount).map { view.getChildAt(it) }
        .filter { it.visibility == View.VISIBLE }.flatMap { texts(it) }
    is TextView -> listOf(view.text.toString())
    else -> emptyList()
}

/**
 * Starts the ad network with the bundled ads config, as its first initialize in a new process does:
 * the app has already started the one shared network without that config.
 */
fun startAdsWithConfig(activity: Activity) {
    AdNetwork::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(AppLovinNetwork, false)
    AppLovinNetwork.initialize(activity) {}
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

fun Dialog.press(vararg ids: Int) = ids.forEach { findViewById<View>(it).performClick() }

/** Presses a button of the latest MaterialDialog. */
fun pressDialogButton(which: WhichButton) {
    (latestDialog() as MaterialDialog).getActionButton(which).performClick()
    idle()
}

/** Taps the list item of the latest MaterialDialog. */
fun chooseListItem(index: Int) {
    val list = (latestDialog() as MaterialDialog).getRecyclerView()
    list.measure(0, 0)
    list.layout(0, 0, 1000, 2000)
    list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
    idle()
}

/** Runs the handler of a toolbar menu item or a bottom bar item, as a tap on it does. */
fun TaxCalculatorActivity.menu(id: Int) {
    val toolbar = findViewById<Toolbar>(R.id.main_toolbar).menu
    (toolbar.findItem(id)?.let { toolbar } ?: findViewById<BottomNavigationView>(R.id.bottom_bar).menu)
        .performIdentifierAction(id, 0)
    idle()
}

/** The list of a tab page (0 incomes, 1 deductions, 2 result), after selecting its tab. */
fun TaxCalculatorActivity.page(index: Int): RecyclerView {
    findViewById<TabLayout>(R.id.tabs).getTabAt(index)!!.select()
    idle()
    return supportFragmentManager.findFragmentByTag("f$index")!!.requireView().findViewById(R.id.paramList)
}

fun TaxCalculatorActivity.rowHolder(page: Int, id: String): TaxItemsAdapter.ViewHolder {
    val list = page(page)
    val position = TaxCalculator.getItemList(page).indexOfFirst { it.id == id }
    list.scrollToPosition(position)
    idle()
    return list.findViewHolderForAdapterPosition(position) as TaxItemsAdapter.ViewHolder
}

/** The value box of the row with the given id. */
fun TaxCalculatorActivity.field(page: Int, id: String): EditText = rowHolder(page, id).itemValue

fun value(id: String): Double =
    (TaxCalculator.incomes + TaxCalculator.deductions + TaxCalculator.taxResult).first { it.id == id }.value
