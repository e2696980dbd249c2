/*
 * Starts the launcher activity with native graphics and prints the visible texts. It checks the
 * tab titles, the default income names, the bottom bar's tax-year label and the first row's
 * indent, then draws the laid-out window into target/screen.png.
 */
package com.cydaren.incometax

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start command of the README: it starts the app, prints the main screen's texts and writes its picture. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun startShowsTabsIncomesAndTaxRateLabel() {
        val activity = startApp().get()
        val screen = activity.window.decorView
        val shown = texts(screen)
        println("Screen texts:\n" + shown.filter { it.isNotBlank() }.joinToString("\n"))

        assertTrue(shown.containsAll(listOf("เงินได้", "ลดหย่อน", "คำนวณภาษี")))
        assertTrue(shown.containsAll(TaxConfiguration.getDefault().incomes.map { it.name }))
        val bottomBar = activity.findViewById<BottomNavigationView>(R.id.bottom_bar)
        // Item 3 of the bottom bar carries the chosen tax year; right after a start it reads the
        // current-rate string.
        assertEquals(activity.getString(R.string.tax_rate_current), bottomBar.menu.getItem(3).title)
        // The first row keeps the same side space as the others.
        val incomes = activity.page(0)
        // The cast throws if either row is not laid out, since findViewHolderForAdapterPosition
        // then gives null.
        val rows = (0..1).map { incomes.findViewHolderForAdapterPosition(it) as TaxItemsAdapter.ViewHolder }
        assertEquals(rows[1].itemLabel.left, rows[0].itemLabel.left)

        // Drawing needs the laid-out size; a zero width or height would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
