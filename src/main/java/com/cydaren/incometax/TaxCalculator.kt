/*
 * Keeps one shared set of income, deduction and result items and computes progressive income tax
 * from them for the selected tax rate. Setting taxRate rebuilds the deduction and result lists
 * from that rate's TaxConfiguration, carries earlier values across, notifies listeners and
 * recalculates. calculate sums incomes, applies deductions, walks the brackets and fills the net
 * income, tax, additional payment and refund rows. State is saved and restored as JSON through the
 * private TaxData snapshot, whose assignTo sets the rate first so the lists are rebuilt before
 * values are copied in. initialize must run first so configurations are loaded when the rate is
 * first set.
 */
package com.cydaren.incometax

import android.content.Context
import android.text.Spanned
import android.util.Log
import androidx.core.text.HtmlCompat
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.Calendar
import java.util.Locale

/**
 * Item type codes; they index onLoadItemsListeners, which has three slots, and select the list
 * returned by getItemList.
 */
const val ITEM_TYPE_INCOME = 0
const val ITEM_TYPE_DEDUCT = 1
const val ITEM_TYPE_RESULT = 2

/**
 * Id of the combined children deduction, whose value changeTaxRate derives from the two per-child
 * deduction items.
 */
const val ID_CHILDREN = "D104"

/**
 * Builds a new list with a MoneyParam constructed from each item, so changeTaxRate sets values on
 * these rather than on the configuration's own items.
 */
fun List<MoneyParam>.clone(): MutableList<MoneyParam> {
    val newList = mutableListOf<MoneyParam>()
    for (item in this) {
        newList.add(MoneyParam(item))
    }
    return newList
}

/**
 * Linear search returning the first item with the given id, or null when none matches or the list
 * is empty.
 */
fun List<MoneyParam>.find(id: String): MoneyParam? {
    for (item in this) {
        if (item.id == id) return item
    }
    return null
}

object TaxCalculator {

    private const val TAG = "TaxCalculator"
    private const val ID_PERSONAL_DEDUCT = "D002"
    private const val ID_SPOUSE_DEDUCT = "D003"
    private const val ID_CHILDREN_STUDYING = "D004"
    private const val ID_CHILDREN_NO_STUDY = "D005"

    interface OnLoadItemsListener {
        fun onLoadItems(type: Int)
    }

    interface OnTaxRateChangeListener {
        fun onTaxRateChanged(taxRate: String)
    }

    interface OnCalculateListener {
        fun onCalculate()
    }

    /**
     * Snapshot of the calculator that Gson writes and reads; the secondary constructor writes an
     * empty version, so saved data carries its rate in taxRate.
     */
    private data class TaxData(
        val name: String,
        val version: String,
        val taxRate: String,
        val taxBrackets: List<TaxBracket>,
        val incomes: List<MoneyParam>,
        val deductions: List<MoneyParam>,
        val taxResult: List<MoneyParam>,
    ) {

        constructor(calculator: TaxCalculator) : this(
            calculator.name,
            "",
            calculator.taxRate,
            calculator.brackets,
            calculator.incomes,
            calculator.deductions,
            calculator.taxResult
        )

        fun assignTo(calculator: TaxCalculator) {
            calculator.name = name
            //Check Tax Rate
            var taxRate = this.taxRate
            // Data with a blank taxRate takes its rate from the first four characters of version.
            if (taxRate.isBlank()) taxRate = version.substring(0, 4)
            // Must come before the copies below: a different rate makes the setter rebuild the
            // deduction and result lists, which would replace any values copied earlier.
            calculator.taxRate = taxRate
            // Incomes
            _incomes.clear()
            // Incomes are replaced wholesale by the saved items, unlike deductions and results,
            // which are matched into the current lists.
            _incomes.addAll(incomes)
            // Deductions
            for (i in 0 until this.deductions.size) {
                val item = deductions[i]
                // Blank ids get D plus the 1-based index padded to three digits: index 0 gives
                // D001, index 11 gives D012. Saved items whose id the current rate lacks are
                // dropped.
                if (item.id.isBlank()) item.id = "D" + ("000" + (i + 1)).substring(("000" + (i + 1)).length - 3)
                val param = calculator.deductions.find(item.id)
                param?.setValue(item)
            }
            // Result List
            for (i in taxResult.indices) {
                val param = taxResult[i]
                // Results are matched by position, so the saved order must follow mResult's layout
                // for the current rate.
                calculator.mResult[i].setValue(param)
            }
            // Recomputes the read-only rows from the restored inputs.
            calculator.calculate()
        }
    }


    /**
     * Income items are fixed and survive rate changes; only their values are replaced on load or
     * zeroed by clear.
     */
    private val _incomes = mutableListOf(
        MoneyParam("I001", "เงินเดือน  / ค่าจ้าง", "เงินเดือน หรือค่าจ้างที่ได้รับตลอดทั้งปีรวมกัน"),
        MoneyParam("I002", "โบนัส", ""),
        MoneyParam("I003", "เงินปันผล", ""),
        MoneyParam("I004", "รายได้อื่นๆ", "")
    )

    /**
     * Filled by changeTaxRate from the active configuration; empty until a rate has been set.
     */
    private val _deductions: MutableList<MoneyParam> = mutableListOf()

    /**
     * These result items are reused each time mResult is rebuilt, so their values persist across
     * rate changes.
     */
    private val mItemNetIncome = MoneyParam("S001", "เงินได้สุทธิ", "", ParamFlag.READONLY)
    private val mItemTaxAmount = MoneyParam("S002", "ภาษี", "", ParamFlag.READONLY)
    /**
     * Withholding is the one fixed result row left editable; calculate subtracts it from the tax
     * due.
     */
    private val mItemWitholding = MoneyParam("S003", "หัก ณ ที่จ่าย", "")
    private val mItemAddition = MoneyParam("S004", "ชำระเพิ่ม", "", ParamFlag.READONLY)
    private val mItemRefund = MoneyParam("S005", "ได้คืนภาษี", "", ParamFlag.READONLY)
    private val mResult = mutableListOf<MoneyParam>()

    private var fileName = ""
    var taxRate = ""
        set(value) {
            // Assigning the current value does nothing; a new value rebuilds deductions and
            // results through changeTaxRate.
            if (value != field) {
                field = value
                changeTaxRate(value)
            }
        }
    var name = ""

    /**
     * Reset by each calculate and left on the highest bracket whose minimum the net income
     * reaches.
     */
    private var maxBracket: TaxBracket? = null
    private val locale = Locale("th")
    private val mCalculateListeners = mutableListOf<OnCalculateListener>()
    /**
     * One slot per item type; setOnLoadItemsListener with a type outside 0 to 2 throws.
     */
    private val onLoadItemsListeners = arrayOfNulls<OnLoadItemsListener>(3)
    var onTaxRateChangeListener: OnTaxRateChangeListener? = null

    private fun changeTaxRate(taxRate: String) {
        // Store deductions
        val deductions = config.deductions.clone()
        Log.d(TAG, "config.deductions: ${config.deductions.size}")
        // Copy values back to deductions
        if (_deductions.isNotEmpty()) {
            deductions.forEach { item ->
                val param = _deductions.find(item.id)
                // Deductions that were not in the old list start at zero.
                if (param != null) {
                    val id = param.id
                    if (id == ID_PERSONAL_DEDUCT) {
                        // A claimed personal or spouse deduction is reset to the new rate's
                        // default instead of keeping the old amount; an unclaimed one keeps the
                        // configured value.
                        if (param.value > 0) item.value = item.defaultValue
                    } else if (id == ID_SPOUSE_DEDUCT) {
                        if (param.value > 0) item.value = item.defaultValue
                    } else {
                        item.value = param.value
                    }
                } else item.value = 0.0
            }
            // Children deductions
            val paramChildren = deductions.find(ID_CHILDREN)
            if (paramChildren != null) {
                // Child count is the old value divided by its default, both truncated to Int:
                // value 60000 with default 30000 gives 2. A zero default yields 0 instead of
                // dividing by zero.
                val numChild1 = _deductions.find(ID_CHILDREN_STUDYING)?.takeIf { it.defaultValue != 0.0 }?.run { value.toInt() / defaultValue.toInt() } ?: 0
                val numChild2 = _deductions.find(ID_CHILDREN_NO_STUDY)?.takeIf { it.defaultValue != 0.0 }?.run { value.toInt() / defaultValue.toInt() } ?: 0
                // Both counts are summed and priced at the combined item's default: 2 + 1 children
                // at 30000 gives 90000.
                paramChildren.value = ((numChild1+numChild2).toDouble() * paramChildren.defaultValue)
            }
        } else
            Log.w(TAG, "_deductions is empty")

        _deductions.clear()
        _deductions.addAll(deductions)
        // Result rows are rebuilt in a fixed order: net income, tax, a fresh item per configured
        // credit, withholding, additional payment, refund.
        mResult.clear()

        mResult.add(mItemNetIncome)
        mResult.add(mItemTaxAmount)
        config.credits.forEach { mResult.add(MoneyParam(it)) }
        mResult.add(mItemWitholding)
        mResult.add(mItemAddition)
        mResult.add(mItemRefund)

        // Listeners hear of the new rate and the deduction reload before the recalculation, which
        // then notifies calculation listeners.
        onTaxRateChangeListener?.onTaxRateChanged(taxRate)
        onLoadItemsListeners[ITEM_TYPE_DEDUCT]?.onLoadItems(ITEM_TYPE_DEDUCT)
        calculate()
    }

    fun addOnCalculateListener(listener: OnCalculateListener) {
        mCalculateListeners.add(listener)
    }

    fun removeOnCalculateListener(listener: OnCalculateListener) {
        mCalculateListeners.remove(listener)
    }


    private val config: TaxConfiguration
        get() {
            // An unknown or blank rate, as before initialize sets one, falls back to the default
            // configuration.
            return if (TaxConfiguration.configurations.containsKey(taxRate)) {
                TaxConfiguration.configurations[taxRate]!!
            } else TaxConfiguration.getDefault()
        }

    val currentTaxRate: String
        get() {
            // The tax year plus 543 is compared as a string with each known rate, returning the
            // first not later than it; 2023 gives 2566. The result depends on taxRates order, and
            // the first entry is returned when none match.
            val currentYear = (getCurrentTaxYear() + 543).toString()
            for (version in TaxConfiguration.taxRates) {
                if (currentYear >= version)
                    return version
            }
            return TaxConfiguration.taxRates[0]
        }

    private fun getCurrentTaxYear(): Int {
        val c = Calendar.getInstance()
        var year = c[Calendar.YEAR]
        // Calendar months start at 0, so January through April count toward the previous year:
        // March 2024 gives 2023.
        if (c[Calendar.MONTH] <= Calendar.APRIL) --year
        return year
    }


    fun calculate() {
        // Get sum of incomes
        var income = 0.0
        // Nothing is computed, and no listener is told, until a rate has populated the deductions;
        // at least two deductions are then expected.
        if (deductions.isEmpty()) return
        _incomes.forEach { income += it.value }
        // The first deduction is rate percent of total income, capped at max: rate 50 on 400000
        // gives 200000, which a max of 100000 cuts to 100000.
        deductions[0].let { item ->
            val value = item.rate * income / 100
            // Restrict by Max Value
            item.value = if (value > item.max) item.max else value
        }
        // Default value of personal deductions
        deductions[1].run { if (value == 0.0) value = if (income > 0) defaultValue else 0.0 }
        // Get sum of deductions
        var sum = 0.0
        // Includes the personal deduction at index 1, which the line above sets to its default
        // only when it is zero and there is income.
        deductions.forEach { sum += it.value }
        // Calculate Taxes
        income -= sum

        var totalAmount = 0.0
        maxBracket = null
        //  Append tax rate details
        var detail = if (brackets.isNotEmpty()) TaxBracket.getBaseRateDescription(brackets[0]) else ""
        // Brackets are walked in order and the loop stops at the first whose minimum exceeds net
        // income, so they must be sorted ascending.
        for (bracket in brackets) {
            if (income >= bracket.min)
                maxBracket = bracket
            else break
            // Summup tax in bracket
            val tax = when {
                // Each bracket counts both ends inclusive: with min 150001 and max 300000, income
                // 200000 gives 50000 and income 500000 the full 150000; at rate 5 these add 2500
                // and 7500.
                income.compareTo(bracket.max) == -1 || income.compareTo(bracket.max) == 0 -> income - bracket.min + 1
                income.compareTo(bracket.max) == 1 -> bracket.max - bracket.min + 1
                else -> 0.0
            }
            totalAmount += bracket.rate * tax / 100
            // Append Bracket details
            detail += getTaxDesc(bracket, (tax) * bracket.rate / 100)
        }
        // Calculate Net Income
        mItemNetIncome.value = if (income > 0) income else 0.0
        // Calculate Additions
        var additions = 0.0
        // Additions sum every editable result row except withholding, which leaves the configured
        // credit rows unless they are read-only; they reduce the tax due.
        mResult.forEach { if (!it.isReadOnly && it !== mItemWitholding) additions += it.value }
        if (totalAmount < 0) totalAmount = 0.0
        // The description set below is the bracket breakdown, or the rate table from
        // getRateDetails when net income and deductions are both zero.
        mItemTaxAmount.value = totalAmount
        // Tax Details
        if (income != 0.0 || sum != 0.0) {
            // Remove white space
            var startIndex = 0
            // Strips leading and trailing characters at or below space, including the newline each
            // bracket line ends with; an empty detail gives an empty description.
            var endIndex = detail.length - 1
            var stop = false
            while (startIndex <= endIndex) {
                val char = if (!stop) detail[startIndex] else detail[endIndex]
                val hasWhiteSpace = char <= ' '
                if (!stop) {
                    if (hasWhiteSpace) ++startIndex
                    else stop = true
                } else {
                    if (!hasWhiteSpace) break
                    else --endIndex
                }
            }
            mItemTaxAmount.description = detail.substring(startIndex, endIndex + 1)
        } else mItemTaxAmount.description = TaxBracket.getRateDetails(brackets)
        // Calculate Addition
        val netTax = if (totalAmount < additions) -mItemWitholding.value else totalAmount - additions - mItemWitholding.value
        mItemAddition.value = if (netTax > 0) netTax else 0.0
        mItemRefund.value = if (netTax < 0) -netTax else 0.0

        mCalculateListeners.forEach { it.onCalculate() }
    }


    /**
     * Zeroes every value without recalculating, so listeners see all result rows at zero.
     */
    fun clear() {
        // Reset Incomes, Deductions, Results
        incomes.forEach { it.value = 0.0 }
        deductions.forEach { it.value = 0.0 }
        mResult.forEach { it.value = 0.0 }

        mCalculateListeners.forEach { it.onCalculate() }
    }

    fun fromJSon(json: String): Boolean {
        Log.d(TAG, "Start load from JSON")
        // Malformed JSON returns false; an empty string parses to null, skips assignTo, yet still
        // fires the reload listeners and returns true.
        val data = try {
            Gson().fromJson(json, TaxData::class.java)
        } catch (e: Exception) {
            Log.e(TAG, e.message.toString())
            return false
        }
        data?.assignTo(this)
        onLoadItemsListeners[ITEM_TYPE_INCOME]?.onLoadItems(ITEM_TYPE_INCOME)
        onLoadItemsListeners[ITEM_TYPE_DEDUCT]?.onLoadItems(ITEM_TYPE_DEDUCT)
        onLoadItemsListeners[ITEM_TYPE_RESULT]?.onLoadItems(ITEM_TYPE_RESULT)
        return true
    }

    val brackets: List<TaxBracket>
        get() = config.taxBrackets

    /**
     * One breakdown line per bracket in the Thai locale with grouping and no decimals; toHtml and
     * toText split on its equals sign, and the trailing newline separates lines.
     */
    private fun getTaxDesc(bracket: TaxBracket, tax: Double): String {
        return "เงินได้ %,.0f - %,.0f อัตรา %.0f%% = %,.0f บาท\n"
                .format(locale, bracket.min, bracket.max, bracket.rate, tax)
    }

    /**
     * Any type other than income or deduction returns the result list.
     */
    fun getItemList(type: Int): List<MoneyParam> {
        return when (type) {
            ITEM_TYPE_INCOME -> incomes
            ITEM_TYPE_DEDUCT -> deductions
            else -> taxResult
        }
    }

    val deductions: List<MoneyParam>
        get() = _deductions

    val incomes: List<MoneyParam>
        get() = _incomes

    val taxResult: List<MoneyParam>
        get() = mResult

    fun handleItemValueChanged(type: Int, index: Int): Boolean {
        Log.d(TAG, "Type: $type, Index: $index")
        // Only editable result rows trigger a recalculation here; other types and read-only rows
        // return false. index must lie within mResult.
        if (type != ITEM_TYPE_RESULT || mResult[index].isReadOnly) {
            return false
        }
        Log.d(TAG, "Recalculate")
        calculate()
        return true
    }

    fun initialize(context: Context) {
        // Configurations must be loaded first, since setting taxRate reads config to rebuild the
        // lists.
        TaxConfiguration.loadConfigurations(context)
        // Set for first tax rate
        val currentTaxRate = this.currentTaxRate
        Log.d(TAG, "currentTaxRate = $currentTaxRate")
        // Triggers changeTaxRate and the first calculate when this differs from the current rate.
        taxRate = currentTaxRate
    }

    @Throws(IOException::class)
    fun openFromFile(fileName: String): Boolean {
        val file = File(fileName)
        if (file.exists()) {
            // An empty file parses to null and opens nothing.
            FileReader(file).use { fileReader ->
                (Gson().fromJson(fileReader, TaxData::class.java) ?: return false).assignTo(this)
            }
            // Set new filename
            this.fileName = fileName
            // The file name replaces any name restored from the data.
            this.name = file.name

            onLoadItemsListeners[ITEM_TYPE_INCOME]?.onLoadItems(ITEM_TYPE_INCOME)
            onLoadItemsListeners[ITEM_TYPE_DEDUCT]?.onLoadItems(ITEM_TYPE_DEDUCT)
            onLoadItemsListeners[ITEM_TYPE_RESULT]?.onLoadItems(ITEM_TYPE_RESULT)

            return true
        }
        return false
    }

    @Throws(IOException::class)
    fun saveToFile(fileName: String) {
        val file = File(fileName)
        // Missing parent directories are created and an existing file is deleted before the
        // pretty-printed snapshot is written.
        if (!file.parentFile!!.exists()) file.parentFile?.mkdirs()
        if (file.exists()) file.delete()
        val gson = GsonBuilder().setPrettyPrinting().create()
        val writer = FileWriter(file)
        gson.toJson(TaxData(this), writer)
        writer.close()
        this.fileName = fileName
        this.name = file.name
    }

    fun setOnLoadItemsListener(type: Int, listener: OnLoadItemsListener?) {
        onLoadItemsListeners[type] = listener
    }

    fun toHtml(): Spanned {

        // Lists only non-empty items, each with its name and bold text.
        fun List<MoneyParam>.htmlList(): String {
            var html = ""
            this.forEach {
                if (it.isNotEmpty())
                    html += "<li>${it.name} <br><b>${it.text}</b></li><br>\n"
            }
            return html
        }

        // Creating Html Contents
        var htmlResult = """
            <h3 style="color:#808080">**&nbsp;เงินได้&nbsp;**</h3>
            <ul>
            ${incomes.htmlList()}
            </ul>
            
            <h3 style="color:#808080">**&nbsp;ลดหย่อน&nbsp;**</h3>
            <ul>
            ${deductions.htmlList()}
            </ul> 
            
            <h3 style="color:#808080">**&nbsp;คำนวนภาษี&nbsp;**</h3>
            <ul>
            ${taxResult.htmlList()}  
            </ul>
            """.trimIndent()
        if (mItemNetIncome.isNotEmpty()) {
            htmlResult += """
                <h3 style="color:#808080">**&nbsp;รายละเอียด&nbsp;**</h3>
                """
            // Each breakdown line becomes a list item with the part after the equals sign in bold.
            mItemTaxAmount.description.split("\n").forEach { htmlResult += "\n<li>${it.replace("=", "<br><b>")}</b></li><br>" }
        }
        return HtmlCompat.fromHtml(htmlResult, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    fun toJSon(minified: Boolean): String {
        // Minify JSON
        val gson: Gson = if (minified) Gson() else GsonBuilder().setPrettyPrinting().create()
        return gson.toJson(TaxData(this))
    }

    fun toText(): String {

        fun List<MoneyParam>.textList(): String {
            var text = ""
            forEach {
                if (it.isNotEmpty()) {
                    // Circled digit markers are removed from names in the plain text.
                    text += "\n• ${it.name.replace("①", "").replace("②", "")}" +
                            "\n  ${it.text} บาท\n"
                }
            }
            return text
        }

        // Creating text contents
        var textResult = "[เงินได้]\n${incomes.textList()}\n\n" +
                "[รายการลดหย่อน/ยกเว้น]\n${deductions.textList()}\n\n" +
                "[คำนวนภาษี]\n${taxResult.textList()}"
        if (mItemNetIncome.isNotEmpty()) {
            textResult += "\n\n[รายละเอียด]\n"
            mItemTaxAmount.description.split("\n").forEach {
                // Each breakdown line is bulleted, with breaks inserted before a fixed marker
                // phrase and in place of the equals sign.
                textResult += "\n• ${it.replace("ยกเว้นภาษี","\n  ยกเว้นภาษี").replace("=", "\n ")}\n"
            }
        }
        return textResult
    }

}
