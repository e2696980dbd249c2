/*
 * Checks the dialogs around app starts and exit: the change log a new version shows, with its
 * feedback, store and close buttons; the shorter change log of the About menu; the rating prompt
 * on a later start of the same version; and the confirmation before leaving by back. Dialog
 * contents are read from the latest dialog, and button presses are followed by the activity
 * intents they start.
 */
package com.cydaren.incometax

import android.content.Intent
import android.webkit.WebView
import androidx.preference.PreferenceManager
import app.billing.ChangeLogDialog
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.customview.getCustomView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChangeLogRatingExitTest {
    /**
     * Reads the HTML that was last loaded into the WebView shown as the latest dialog's custom
     * view.
     */
    private fun changeLogHtml() =
        shadowOf((latestDialog() as MaterialDialog).getCustomView() as WebView).lastLoadDataWithBaseURL.data

    /**
     * Robolectric removes the intent it returns, so each call gives the next one started.
     */
    private fun TaxCalculatorActivity.nextIntent(): Intent = shadowOf(this).nextStartedActivity

    @Test
    fun firstStartOfANewVersionShowsTheFullChangeLogWithItsButtons() {
        val activity = startApp().get()
        val html = changeLogHtml()
        listOf("<div class='title'>คำนวณภาษีเงินได้บุคคลธรรมดา</div>", "<div class='subtitle'>เวอร์ชัน 3.11</div>",
            "<li>แชร์สรุปการคำนวณภาษี</li>", "<div class='list'><ol>", "<li>ลบโฆษณาด้วยการซื้อในแอป</li>"
        ).forEach { assertTrue(it, html.contains(it)) }
        assertFalse(html.contains("$"))

        pressDialogButton(WhichButton.NEUTRAL)
        val feedback = activity.nextIntent()
        assertEquals(Intent.ACTION_SENDTO, feedback.action)
        // The subject is the app label and its version name joined by one space, as openFeedback
        // builds it.
        assertEquals("คำนวณภาษีเงินได้ 3.11", feedback.getStringExtra(Intent.EXTRA_SUBJECT))

        ChangeLogDialog(activity).createFullChangeLogDialog().show()
        pressDialogButton(WhichButton.POSITIVE)
        // openStore asks for the store page of this package.
        assertEquals("market://details?id=com.cydaren.incometax", activity.nextIntent().dataString)

        val dialog = ChangeLogDialog(activity).createFullChangeLogDialog().apply { show() }
        pressDialogButton(WhichButton.NEGATIVE)
        assertFalse(dialog.isShowing)

        // A second dialog from the same instance shows its page once.
        val changeLog = ChangeLogDialog(activity)
        changeLog.createNewVersionDialog()
        changeLog.createFullChangeLogDialog().show()
        // One <html> tag means the page was not put twice into the same text.
        assertEquals(1, Regex("<html>").findAll(changeLogHtml()).count())
    }

    @Test
    fun aboutShowsOnlyTheChangesSinceTheSavedVersion() {
        val activity = startApp().get()
        // Saving 3.10 as the last seen version makes About list only newer entries: the share
        // summary is in, the remove-ads entry is not.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("PREFS_VERSION_KEY", "3.10").commit()
        activity.menu(R.id.menuAbout)
        val html = changeLogHtml()
        assertTrue(html.contains("<li>แชร์สรุปการคำนวณภาษี</li>"))
        assertFalse(html.contains("ลบโฆษณาด้วยการซื้อในแอป"))
    }

    @Test
    fun sameVersionAsksForARatingUntilAnswered() {
        startApp()
        // The second start of the same version brings up the rating prompt.
        val second = startApp().get()
        val prompt = latestDialog() as MaterialDialog
        assertTrue(texts(prompt.view).contains(second.getString(R.string.rating_message)))
        // Rate marks the prompt answered and opens the store page.
        pressDialogButton(WhichButton.POSITIVE)
        assertEquals("market://details?id=com.cydaren.incometax", second.nextIntent().dataString)

        startApp()
        // Once answered, a further start shows no new dialog, so the prompt stays the latest one.
        assertSame(prompt, latestDialog())
    }

    @Test
    fun backAsksBeforeExitingAndTheExitMenuExitsAtOnce() {
        val activity = startApp().get()
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(texts((latestDialog() as MaterialDialog).view).contains(activity.getString(R.string.msg_confirm_exit)))
        pressDialogButton(WhichButton.NEGATIVE)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        pressDialogButton(WhichButton.POSITIVE)
        assertTrue(activity.isFinishing)

        val again = startApp().get()
        again.menu(R.id.menuExit)
        assertTrue(again.isFinishing)
    }
}
