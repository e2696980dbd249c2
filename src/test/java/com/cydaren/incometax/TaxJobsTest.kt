/*
 * Drives the tax app through its screens under Robolectric. Each test opens TaxCalculatorActivity
 * with startApp and enters amounts through the keypad or MaterialDialogs. It then reads the
 * numbers back from the shared TaxCalculator lists through value(), or the shown text through
 * field(). Result checks follow page(2), because that page recalculates when shown.
 */
package com.cydaren.incometax

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.checkbox.getCheckBoxPrompt
import com.afollestad.materialdialogs.input.getInputField
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TaxJobsTest {
    @Before
    fun clearValues() = TaxCalculator.clear()

    @After
    fun dropRemoteConfig() {
        // Clearing the file property and fetching again keeps the remote rules of
        // remoteTaxConfigurationReplacesTheBundledOne from reaching later tests.
        System.clearProperty("firebase.remoteconfig.file")
        Firebase.remoteConfig.fetchAndActivate()
    }

    /**
     * The click opens the keypad, the keys end with OK, and idle runs the posted work before any
     * assert.
     */
    private fun TaxCalculatorActivity.enter(page: Int, id: String, vararg keys: Int) {
        field(page, id).performClick()
        latestDialog().press(*keys, R.id.btnOK)
        idle()
    }

    @Test
    fun keypadEntryStoresTheEvaluatedAmountAndDropsBadKeys() {
        val activity = startApp().get()
        activity.field(0, "I001").performClick()
        val keypad = latestDialog()
        val shown = keypad.findViewById<TextView>(R.id.txtValue)

        // Traced key by key: 5, then 5., the second dot is dropped, then 5.5, then 5.5+, and ×
        // right after + is dropped, so the text is 5.5+.
        keypad.press(R.id.b5, R.id.btnDot, R.id.btnDot, R.id.b5, R.id.btnPlus, R.id.btnMul)
        assertEquals("5.5+", shown.text.toString())
        // The two backspaces take off + and the last 5, leaving 5.; clear then empties the text.
        keypad.press(R.id.btnBackSp, R.id.btnBackSp, R.id.btnClear)
        assertEquals("", shown.text.toString())
        // 50000 × 12 + 100000 ÷ 2, with × and ÷ taken first
        keypad.press(R.id.b5, R.id.b0, R.id.b0, R.id.b0, R.id.b0, R.id.btnMul, R.id.b1, R.id.b2, R.id.btnPlus,
            R.id.b1, R.id.b0, R.id.b0, R.id.b0, R.id.b0, R.id.b0, R.id.btnDiv, R.id.b2, R.id.btnOK)
        idle()

        assertFalse(keypad.isShowing)
        // 50,000 × 12 = 600,000 and 100,000 ÷ 2 = 50,000, so the stored amount is 650,000 rather
        // than the left-to-right 350,000.
        assertEquals(650000.0, value("I001"), 0.0)
        assertEquals("650,000.00", activity.field(0, "I001").text.toString())
        // The result page recalculates when it is shown: 650,000 - 100,000 - 60,000
        assertEquals("490,000.00", activity.field(2, "S001").text.toString())

        // Where the locale writes a decimal comma, the keypad's amount keeps its decimal point.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        // finally puts the old locale back even if the entry fails, so Germany never leaks into
        // later tests.
        try {
            activity.enter(0, "I001", R.id.btnClear, R.id.b1, R.id.btnDot, R.id.b5)
        } finally {
            Locale.setDefault(locale)
        }
        // 1.5, not 15, although German formatting treats the dot as a thousands separator.
        assertEquals(1.5, value("I001"), 0.0)
    }

    @Test
    fun quantityRowStoresCountTimesRateAndCheckboxRowStoresRateOrZero() {
        val activity = startApp().get()
        activity.field(1, "D104").performClick()
        (latestDialog() as MaterialDialog).getInputField().setText("2")
        pressDialogButton(WhichButton.POSITIVE)
        assertEquals(60000.0, value("D104"), 0.0)
        assertEquals("60,000.00", activity.field(1, "D104").text.toString())

        activity.field(1, "D003").performClick()
        val checkbox = latestDialog() as MaterialDialog
        assertEquals("ใช้สิทธิ์ลดหย่อน", checkbox.getCheckBoxPrompt().text.toString())
        // Ticking the prompt and pressing OK stores the row's full rate, 60,000; unticking stores
        // 0 instead.
        checkbox.getCheckBoxPrompt().isChecked = true
        pressDialogButton(WhichButton.POSITIVE)
        assertEquals(60000.0, value("D003"), 0.0)

        activity.field(1, "D003").performClick()
        (latestDialog() as MaterialDialog).getCheckBoxPrompt().isChecked = false
        pressDialogButton(WhichButton.POSITIVE)
        assertEquals(0.0, value("D003"), 0.0)
    }

    @Test
    fun calculationGivesNetIncomeBracketTaxAndPaymentOrRefund() {
        val activity = startApp().get()
        // 700,000 of salary; the keypad starts empty because clearValues left every value at 0.
        activity.enter(0, "I001", R.id.b7, R.id.b0, R.id.b0, R.id.b0, R.id.b0, R.id.b0)
        activity.page(2)

        // Expenses are capped at 100,000 and the personal deduction defaults to 60,000.
        assertEquals(100000.0, value("D001"), 0.0)
        assertEquals(60000.0, value("D002"), 0.0)
        // 700,000 − 100,000 − 60,000 = 540,000 of net income.
        assertEquals(540000.0, value("S001"), 0.0)
        // 7,500 + 20,000 + 15% of 40,000
        assertEquals(33500.0, value("S002"), 0.0)
        // Each bracket is one line of the tax row's description; the top bracket shows only the
        // part actually taxed, 540,000 − 500,000 = 40,000 at 15% = 6,000.
        assertEquals(
            listOf(
                "เงินได้ 0 - 150,000 ยกเว้นภาษี",
                "เงินได้ 150,001 - 300,000 อัตรา 5% = 7,500 บาท",
                "เงินได้ 300,001 - 500,000 อัตรา 10% = 20,000 บาท",
                "เงินได้ 500,001 - 750,000 อัตรา 15% = 6,000 บาท"
            ),
            TaxCalculator.taxResult[1].description.lines()
        )
        assertEquals(33500.0, value("S004"), 0.0)

        // Withholding and the dividend credit are result rows that recalculate at once.
        activity.enter(2, "S003", R.id.b4, R.id.b0, R.id.b0, R.id.b0, R.id.b0)
        // Withholding of 40,000 exceeds the tax of 33,500, so nothing is payable and 40,000 −
        // 33,500 = 6,500 comes back.
        assertEquals(0.0, value("S004"), 0.0)
        assertEquals(6500.0, value("S005"), 0.0)
        activity.enter(2, "S101", R.id.b5, R.id.b0, R.id.b0, R.id.b0)
        // The 5,000 dividend credit adds to the refund: 40,000 + 5,000 − 33,500 = 11,500.
        assertEquals(11500.0, value("S005"), 0.0)
        assertEquals("11,500.00", activity.field(2, "S005").text.toString())

        // Below the cap the expenses are the rate's share; a negative net income counts as 0.
        activity.enter(0, "I001", R.id.btnClear, R.id.b1, R.id.b0, R.id.b0, R.id.b0, R.id.b0, R.id.b0)
        activity.page(2)
        // 100,000 × 50% = 50,000 stays under the cap; the same rate gave 350,000 on 700,000, which
        // was cut to 100,000.
        assertEquals(50000.0, value("D001"), 0.0)
        // 100,000 − 50,000 − 60,000 = −10,000, kept at 0.
        assertEquals(0.0, value("S001"), 0.0)
        assertEquals(0.0, value("S002"), 0.0)
        // A credit above the tax refunds nothing more than the withholding.
        assertEquals(40000.0, value("S005"), 0.0)
    }

    @Test
    fun taxYearChoiceRebuildsDeductionsAndCarriesChildrenIntoD104() {
        val activity = startApp().get()
        val label = activity.findViewById<BottomNavigationView>(R.id.bottom_bar).menu.getItem(3)
        TaxCalculator.deductions.find("D003")!!.value = 60000.0

        activity.menu(R.id.menuTaxRate)
        // Item 1 of the tax-rate list is the 2558 year; choosing it rebuilds the deduction rows,
        // and the ticked D003 then carries 2558's amount, 30,000.
        chooseListItem(1)
        assertEquals("2558", TaxCalculator.taxRate)
        assertEquals("อัตราภาษีปี 2558", label.title)
        assertEquals(listOf("D001", "D002", "D003", "D004", "D005", "D201", "D202", "X999"), TaxCalculator.deductions.map { it.id })
        assertEquals(30000.0, value("D003"), 0.0)
        // The 34,000 and 15,000 set in D004 and D005 become 90,000 in D104 after switching back,
        // which at 30,000 per child is three children.
        TaxCalculator.deductions.find("D004")!!.value = 34000.0
        TaxCalculator.deductions.find("D005")!!.value = 15000.0

        activity.menu(R.id.menuTaxRate)
        chooseListItem(0)
        assertEquals(activity.getString(R.string.tax_rate_current), label.title)
        assertEquals(90000.0, value("D104"), 0.0)
        // D003 stayed ticked through both switches and takes the current year's 60,000 again.
        assertEquals(60000.0, value("D003"), 0.0)
    }

    @Test
    fun clearAfterConfirmationSetsEveryValueToZero() {
        val activity = startApp().get()
        activity.enter(0, "I002", R.id.b9, R.id.b0, R.id.b0)
        activity.menu(R.id.menuClear)
        // The menu opens a confirmation; its positive button zeroes incomes, deductions and
        // results, and the field then shows 0.00.
        pressDialogButton(WhichButton.POSITIVE)
        assertTrue((TaxCalculator.incomes + TaxCalculator.deductions + TaxCalculator.taxResult).all { it.value == 0.0 })
        assertEquals("0.00", activity.field(0, "I002").text.toString())
    }

    @Test
    fun shareSendsTheSummaryTextThatTheHtmlSummaryMatches() {
        val activity = startApp().get()
        activity.enter(0, "I001", R.id.b7, R.id.b0, R.id.b0, R.id.b0, R.id.b0, R.id.b0)
        activity.page(2)
        activity.menu(R.id.menuShare)

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("ภาษีเงินได้บุคคลธรรมดา", send.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertEquals(TaxCalculator.toText(), text)
        assertTrue(text.contains("• เงินเดือน  / ค่าจ้าง\n  700,000.00 บาท"))
        assertTrue(text.contains("• ภาษี\n  33,500.00 บาท"))
        // The bracket line keeps its space before the line break, so this match depends on that
        // exact spacing.
        assertTrue(text.contains("15% \n  6,000 บาท"))

        val html = TaxCalculator.toHtml().toString()
        listOf("ค่าจ้าง", "700,000.00", "ภาษี", "33,500.00", "อัตรา 15%", "6,000 บาท").forEach {
            assertTrue(it, html.contains(it))
        }
    }

    @Test
    fun recreatedActivityKeepsValuesAndEachPageItsOwnList() {
        val controller = startApp()
        controller.get().enter(0, "I001", R.id.b7, R.id.b0, R.id.b0, R.id.b0, R.id.b0, R.id.b0)
        // Visiting pages 1 and 2 creates their fragments under the tags f1 and f2 that page()
        // looks up, before the recreate.
        controller.get().page(1)
        controller.get().page(2)
        controller.recreate()
        idle()
        val recreated = controller.get()
        // Still two tax-year descriptions after a second onCreate, so the list is not grown by
        // recreation.
        assertEquals(2, TaxConfiguration.taxRateDescriptions.size)
        assertEquals("700,000.00", recreated.field(0, "I001").text.toString())
        assertTrue(texts(recreated.page(1)).contains("ค่าใช้จ่าย"))
        assertTrue(texts(recreated.page(2)).contains("เงินได้สุทธิ"))

        // A new process restores the values from the saved state alone.
        val state = Bundle()
        // The saved bundle is taken before the old activity is torn down, and clear() then empties
        // the shared object as a new process would.
        controller.saveInstanceState(state).pause().stop().destroy()
        TaxCalculator.clear()
        // setup(state) hands the bundle to the new activity's create, so the 700,000 can come only
        // from it.
        val restored = Robolectric.buildActivity(TaxCalculatorActivity::class.java).setup(state).also { idle() }.get()
        assertEquals(700000.0, value("I001"), 0.0)
        assertTrue(texts(restored.page(1)).contains("ค่าใช้จ่าย"))
    }

    @Test
    fun remoteTaxConfigurationReplacesTheBundledOne() {
        // The XML travels as one string under tax_configuration, inside the JSON that the
        // property's file holds.
        val xml = """<configuration><tax year="2567"><brackets name="2567" description="remote rules">
            <item min="100001" max="200000" rate="10"/><item min="200001" rate="20"/></brackets>
            <deductions><item id="D001" title="expenses" flag="1" rate="10" maximum="10000"/>
            <item id="D002" title="personal" flag="1" default="50000"/></deductions></tax></configuration>"""
        val file = File.createTempFile("remote", ".json")
        file.writeText(org.json.JSONObject().put("tax_configuration", xml).toString())
        System.setProperty("firebase.remoteconfig.file", file.path)
        Firebase.remoteConfig.fetchAndActivate()

        val activity = startApp().get()
        // The remote XML defines a single year, 2567, which takes the place of the bundled ones.
        assertEquals(listOf("remote rules"), TaxConfiguration.taxRateDescriptions)
        assertEquals("2567", TaxCalculator.taxRate)
        // 10% of 300,000 is 30,000, so D001 stops at its maximum of 10,000, and D002 takes its
        // default of 50,000.
        activity.enter(0, "I001", R.id.b3, R.id.b0, R.id.b0, R.id.b0, R.id.b0, R.id.b0)
        activity.page(2)
        // 300,000 - 10,000 - 50,000 = 240,000: 10,000 + 20% of 40,000
        assertEquals(18000.0, value("S002"), 0.0)
    }
}
