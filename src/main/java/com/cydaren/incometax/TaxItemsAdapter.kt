/*
 * Shows each tax parameter as a row in a RecyclerView and lets the user change its value through a
 * dialog chosen by the row's input type: a quantity prompt, a checkbox prompt or a numeric dialog.
 * Each dialog result goes through submitParamValue, which updates the editor and the parameter and
 * then tells the registered listener the row position. A focus listener keeps the focused row and
 * editor in shared fields, so commitChange can write typed text back when focus leaves. Rows with
 * ads get an ad view, and the rows I004 and S005 are stretched to fill the visible screen height.
 */
package com.cydaren.incometax

import android.annotation.SuppressLint
import android.app.Activity
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.afollestad.materialdialogs.checkbox.isCheckPromptChecked
import com.afollestad.materialdialogs.input.input
import com.cydaren.ads.AppLovinNetwork
import app.billing.DimenUtil

/**
 * Holds the activity for theme lookups and dialogs, and the list whose items are changed in place;
 * row positions index directly into mParams.
 */
class TaxItemsAdapter(
    private val mContext: Activity
    , private val mParams: List<MoneyParam>
) : RecyclerView.Adapter<TaxItemsAdapter.ViewHolder>() {

    companion object {
        private const val TAG = "TaxItemsAdapter"
    }

    /**
     * Receives the row position and item after each value change; while it is null, changes are
     * applied without notice.
     */
    private var onParamChangeListener: ParamItem.OnParamChangeListener? = null

    // position of focused editor
    private var mCurrentPosition = -1

    // the editor that has focus
    var mCurrentEditor: EditText? = null
    // when set, an editor that gains focus keeps its current text
    private var isSkipSetEditText = false

    fun setOnParamChangeListener(onParamChangeListener: ParamItem.OnParamChangeListener?) {
        this.onParamChangeListener = onParamChangeListener
    }

    /**
     * Writes the focused editor's text back to its item only if it differs from the item's
     * editText, then reports the change under mCurrentPosition; does nothing while no row has been
     * recorded.
     */
    private fun commitChange() {
        if (mCurrentPosition > -1 && mCurrentEditor != null) {
            val item = mParams[mCurrentPosition]
            if (item.editText != mCurrentEditor?.text.toString()) {
                item.text = mCurrentEditor?.text.toString()
                onParamChangeListener?.onParamChange(mCurrentPosition, item)
            }
        }
    }
    /**
     * Resolves the theme's actionBarSize attribute and converts its complex dimension to pixels
     * for the current display; returns 0 when the theme does not define it.
     */
    private fun calcActionBarHeight(): Int {
        val typedValue = TypedValue()
        return if (mContext.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
            TypedValue.complexToDimensionPixelSize(typedValue.data, mContext.resources.displayMetrics)
        else
            0
    }
    internal fun getActionBarHeight(): Int {
        return calcActionBarHeight()
    }
    /**
     * The prompt starts checked when the value is above zero; on OK a checked box submits
     * item.rate and an unchecked one 0.0, so with a rate of 60000 the value switches between 60000
     * and 0.
     */
    private fun inputCheckBox(item: MoneyParam, editor: EditText) {
        val isChecked = item.value > 0

        val sheet = MaterialDialog(editor.context)
        sheet.title(text = item.name)
        sheet.message(text = item.description)
        sheet.positiveButton(R.string.btn_ok) { dialog ->
            submitParamValue(if (dialog.isCheckPromptChecked()) item.rate else 0.0, item, editor)
        }
        sheet.checkBoxPrompt(text = "ใช้สิทธิ์ลดหย่อน", isCheckedDefault = isChecked) {
        }
        sheet.show()
    }
    @SuppressLint("CheckResult")
    private fun inputQty(item: MoneyParam, editor: EditText) {
        // Turns the value back into a count only when it is a whole multiple of the rate: value
        // 60000 at rate 30000 gives 2, while 45000 leaves a remainder and gives 0, shown as an
        // empty field.
        val qty =
            when (item.value % item.rate) {
                0.0 -> (item.value / item.rate).toInt()
                else -> 0
            }
        val sheet = MaterialDialog(editor.context)
        sheet.title(text = item.name)
        sheet.message(text = item.description)
        sheet.positiveButton(R.string.btn_ok)
        sheet.input(
            hint = "จำนวน",
            prefill = if (qty == 0) "" else "$qty",
            inputType = InputType.TYPE_CLASS_NUMBER,
            allowEmpty = true) { _, qtyNew ->
            val dValue = if (qtyNew.isNotBlank()) qtyNew.toString().toInt() * item.rate else 0.0
            // The entered count is multiplied by the rate, so 3 at rate 30000 submits 90000; a
            // blank entry submits 0.0.
            submitParamValue(dValue, item, editor)
        }
        sheet.show()
    }
    /**
     * Skips equal values; otherwise formats the new value into the editor, stores it on the item
     * and reports editor.id, which onBindViewHolder set to the row position.
     */
    internal fun submitParamValue(dValue: Double, item: MoneyParam, editor: EditText) {
        if (item.value != dValue) {
            editor.setText(MoneyParam.displayFormatter.format(dValue))
            item.setValue(dValue)
            onParamChangeListener?.onParamChange(editor.id, item)
        }
    }
    override fun getItemCount(): Int {
        return mParams.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        mParams[position].apply {
            // The row with id X999 has its description replaced by a blank line and its value box
            // hidden.
            val isLast = id == "X999"

            viewHolder.itemLabel.text = name
            viewHolder.itemDesc.text = if (isLast) "\n" else description
            viewHolder.itemValue.setText(toString())
            // The editor's id carries the row position so the focus listener and submitParamValue
            // can find the item without a holder lookup.
            viewHolder.itemValue.id = position
            viewHolder.itemValue.isEnabled = !isReadOnly
            viewHolder.itemValue.isFocusable = false
            viewHolder.itemValue.visibility = if (!isLast) View.VISIBLE else View.GONE
            /*
             * Display ads
             */
            if (TaxConfiguration.itemAds.containsKey(id) && !isLast) {
                // An ad view already added to this recycled holder is reused and only made visible
                // again.
                val hasAdView = viewHolder.itemAd.childCount > 0
                if (id == "I004") viewHolder.itemAd.visibility = View.VISIBLE
                if (!hasAdView) {
                    // I004 is made visible up front and passes false for hideIfNotLoaded; every
                    // other ad row passes true.
                    val hideIfNotLoaded = id != "I004"
                    AppLovinNetwork.showAdView(
                        viewHolder.itemAd.context,
                        id, viewHolder.itemAd, hideIfNotLoaded
                    )
                } else viewHolder.itemAd.visibility = View.VISIBLE
            } else viewHolder.itemAd.visibility = View.GONE
            // Padding first item
            viewHolder.container.setPadding(0, if (position == 0) DimenUtil.dp(8) else 0, 0, 0)
            /*
             * Setup value textbox slot
             */
            if (this is MoneyParam && !isLast) {
                // Only MoneyParam rows open an input. inputType QTY asks for a quantity, CHECKBOX
                // shows a checkbox, and any other value opens the numeric dialog.
                viewHolder.itemValue.setOnClickListener { view ->
                    val et = view as EditText
                    when (inputType) {
                        MoneyParam.ParamInput.QTY -> inputQty(this, et)
                        MoneyParam.ParamInput.CHECKBOX -> inputCheckBox(this, et)
                        else -> openEditor(this, et)
                    }
                }
            }
            // Records which row and editor the event came from before acting, so commitChange on
            // focus loss writes to the right item; on gain the item's editText is shown and
            // selected, on loss its text is shown again.
            viewHolder.itemValue.setOnFocusChangeListener { view, hasFocus ->
                mCurrentPosition = view.id
                mCurrentEditor = (view as EditText)
                if (hasFocus) {
                    // handle received focus
                    if (!isSkipSetEditText) mCurrentEditor?.setText(mParams[mCurrentPosition].editText)
                    // select all text
                    mCurrentEditor?.selectAll()
                } else {
                    // handle lost focus
                    commitChange()
                    mCurrentEditor?.setText(mParams[mCurrentPosition].text)
                }
            }
            // When I004 or S005 shows its ad, the row is stretched to fill the rest of the screen
            // below the action bar.
            val isLastAdvertisement = id == "I004" || id == "S005"
            if (isLastAdvertisement && viewHolder.itemAd.visibility == View.VISIBLE) {
                // Adjust layout
                with(viewHolder.container) {
                    // Sizes are read only from a finished layout; otherwise the same math runs
                    // once from a layout listener.
                    if (ViewCompat.isLaidOut(this) && !this.isLayoutRequested) {
                        val parentView = viewHolder.container.parent as View

                        val actionBarHeight = getActionBarHeight()
                        // With a parent of 1800 px, action bar 150, row top 600 and description
                        // top 100 this gives 950; an ad 250 px tall then yields a description
                        // height of 350 and a row minimum of 1050.
                        val y = (parentView.height - actionBarHeight) - top - viewHolder.itemDesc.top
                        var adjustHeight = (y - viewHolder.itemAd.height) / 2
                        if (adjustHeight < 0) adjustHeight = 0
                        viewHolder.itemDesc.height = adjustHeight
                        setMinimumHeight((parentView.height - actionBarHeight) - top)
                    } else {
                        this.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                view: View,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                            ) {
                                // The listener removes itself first so the stretch is applied once
                                // per bind rather than on every later layout pass.
                                view.removeOnLayoutChangeListener(this)
                                val parentView = viewHolder.container.parent as View

                                val actionBarHeight = getActionBarHeight()
                                val y = (parentView.height - actionBarHeight) -
                                        this@with.top -
                                        viewHolder.itemDesc.top
                                val adjustHeight = (y - viewHolder.itemAd.height) / 2
                                // Same clamp as above: a row too short for its ad gets a
                                // description height of 0.
                                viewHolder.itemDesc.height = if (adjustHeight < 0) 0 else adjustHeight
                                this@with.setMinimumHeight((parentView.height - actionBarHeight) - this@with.top)
                            }
                        })
                    }
                }
            } else {
                // A recycled holder drops the stretch of an ad row.
                viewHolder.itemDesc.minHeight = 0
                // TextView.setHeight pins both the minimum and maximum height, so both limits are
                // reset to undo it.
                viewHolder.itemDesc.maxHeight = Int.MAX_VALUE
                viewHolder.container.minimumHeight = 0
            }
        }
    }

    /**
     * Inflates param_item without attaching it; RecyclerView adds the view itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {

        return ViewHolder(
            LayoutInflater.from(viewGroup.context).inflate(R.layout.param_item, viewGroup, false)
        )
    }

    /**
     * Opens the numeric dialog seeded with the current value; its result takes the same path as
     * the other prompts.
     */
    private fun openEditor(item: MoneyParam, editor: EditText) {
        val dialog = NumericInputDialog(
            mContext,
            item.name, item.value
        )
        dialog.setOnResultListener { result ->
            submitParamValue(result, item, editor)
        }
        dialog.show()
    }

    /**
     * The row layout's root must be a LinearLayout, since it is cast directly to one for padding
     * and minimum height.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val container: LinearLayout = v as LinearLayout
        val itemLabel: TextView = itemView.findViewById(R.id.itemLabel)
        val itemValue: EditText = itemView.findViewById(R.id.itemValue)
        val itemDesc: TextView = itemView.findViewById(R.id.itemDescription)
        var itemAd: LinearLayout = itemView.findViewById(R.id.itemAd)
    }
}
