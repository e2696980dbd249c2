/*
 * Tests saving a calculation under a typed name, opening it from the chooser, deleting one file
 * after confirmation, and opening a file that is not a calculation. Saved files sit under data in
 * the app's files directory, one file per name, and TaxCalculator's values are shared state, so
 * they are cleared before each test.
 */
package com.cydaren.incometax

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SavedCalculationsTest {
    @Before
    fun clearValues() = TaxCalculator.clear()

    /**
     * Opens the save dialog, types the name into its input field and confirms.
     */
    private fun TaxCalculatorActivity.save(name: String) {
        menu(R.id.menuSave)
        (latestDialog() as MaterialDialog).getInputField().setText(name)
        pressDialogButton(WhichButton.POSITIVE)
    }

    private fun chooserButton(which: WhichButton) = (latestDialog() as MaterialDialog).getActionButton(which)

    @Test
    fun saveWritesTheCalculationUnderTheTypedNameAndReplacesAnOldOne() {
        val activity = startApp().get()
        TaxCalculator.incomes[0].value = 123456.0
        activity.save("plan")
        TaxCalculator.incomes[0].value = 654321.0
        // Saving again under the same name replaces the file instead of adding one.
        activity.save("plan")

        val file = File(activity.filesDir, "data/plan")
        assertTrue(file.readText().contains("654321"))
        assertFalse(file.readText().contains("123456"))
        // A successful save titles the screen with the name and shows a toast.
        assertEquals("plan", activity.supportActionBar!!.title)
        assertEquals(activity.getString(R.string.msg_save_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openLoadsTheChosenFileAndDeleteRemovesOneAfterConfirmation() {
        val activity = startApp().get()
        TaxCalculator.incomes[0].value = 700000.0
        activity.save("plan")
        TaxCalculator.clear()
        // Values and title are cleared so that opening must bring both back.
        activity.supportActionBar!!.title = ""

        // A single file starts chosen.
        activity.menu(R.id.menuOpen)
        assertTrue(chooserButton(WhichButton.POSITIVE).isEnabled)
        pressDialogButton(WhichButton.POSITIVE)
        assertEquals(700000.0, value("I001"), 0.0)
        assertEquals("plan", activity.supportActionBar!!.title)
        // The income field shows the value with grouping commas and two decimals.
        assertEquals("700,000.00", activity.field(0, "I001").text.toString())

        activity.save("other")
        activity.menu(R.id.menuOpen)
        // With two files none starts chosen, so open and delete stay disabled until one is picked.
        assertFalse(chooserButton(WhichButton.POSITIVE).isEnabled)
        assertFalse(chooserButton(WhichButton.NEGATIVE).isEnabled)
        assertEquals(activity.getString(R.string.btn_delete), chooserButton(WhichButton.NEGATIVE).text.toString())
        val files = File(activity.filesDir, "data").list()!!.toList()
        // Picks by index in the directory listing, since the order File.list returns is not fixed.
        chooseListItem(files.indexOf("other"))
        pressDialogButton(WhichButton.NEGATIVE)
        // Delete asks for confirmation first; the positive button confirms it.
        pressDialogButton(WhichButton.POSITIVE)
        assertEquals(listOf("plan"), File(activity.filesDir, "data").list()!!.toList())

        activity.menu(R.id.menuOpen)
        val chooser = latestDialog()
        assertEquals(activity.getString(R.string.btn_back), chooserButton(WhichButton.NEUTRAL).text.toString())
        // The neutral button, labelled back, closes the chooser.
        pressDialogButton(WhichButton.NEUTRAL)
        assertFalse(chooser.isShowing)
    }

    @Test
    fun aFileThatIsNotACalculationShowsOpenFailedAndKeepsTheValues() {
        val activity = startApp().get()
        TaxCalculator.incomes[0].value = 700000.0
        File(activity.filesDir, "data").mkdirs()
        File(activity.filesDir, "data/notes").writeText("shopping list")

        activity.menu(R.id.menuOpen)
        // The single file starts chosen, so open goes straight to it.
        pressDialogButton(WhichButton.POSITIVE)
        assertTrue(texts(activity.window.decorView).contains(activity.getString(R.string.msg_open_fail)))
        // The failed open leaves the earlier values in place.
        assertEquals(700000.0, value("I001"), 0.0)
        // An empty file opens nothing.
        File(activity.filesDir, "data/empty").writeText("")
        // The result is read directly from openFromFile, without the chooser.
        assertFalse(TaxCalculator.openFromFile(File(activity.filesDir, "data/empty").path))
    }
}
