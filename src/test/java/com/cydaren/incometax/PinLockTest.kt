/*
 * Drives the PIN lock: setting a PIN from the menu, changing it, being asked for it at start,
 * after the timeout and after exit, and removing it. Each flow runs the CustomPinActivity built
 * from the intent the main screen started, types digits by clicking its keypad buttons, and then
 * reads its step text, the AppLock state and the menu titles.
 */
package com.cydaren.incometax

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.WhichButton
import com.github.omadahealth.lollipin.lib.managers.AppLock
import com.github.omadahealth.lollipin.lib.managers.AppLockActivity
import com.github.omadahealth.lollipin.lib.managers.LockManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PinLockTest {
    /**
     * Read through LockManager each time, so every step sees the current lock.
     */
    private val appLock: AppLock get() = LockManager.getInstance().appLock

    private fun lockScreen(intent: Intent): CustomPinActivity {
        assertEquals(CustomPinActivity::class.java.name, intent.component!!.className)
        // Builds the lock screen from the very intent the main screen started, so its type extra
        // picks the flow.
        return Robolectric.buildActivity(CustomPinActivity::class.java, intent).setup().get()
    }

    /** The main screen, unlocked, with the PIN 1234 set and its menu rebuilt. */
    private fun startWithPin(): TaxCalculatorActivity {
        val controller = startApp()
        appLock.setPasscode("1234")
        // Pausing and resuming within the timeout brings up no lock screen; invalidateOptionsMenu
        // rebuilds the titles for a set PIN.
        controller.pause().resume()
        controller.get().invalidateOptionsMenu()
        idle()
        return controller.get()
    }

    private fun Activity.typePin(digits: String) = digits.forEach {
        // Buttons are found by the resource name pin_code_button_ plus each digit, so 1234 clicks
        // four buttons in order.
        findViewById<View>(resources.getIdentifier("pin_code_button_$it", "id", packageName)).performClick()
    }

    private fun Activity.stepText() = findViewById<TextView>(R.id.pin_code_step_textview).text.toString()

    private fun TaxCalculatorActivity.menuTitle(id: Int) =
        findViewById<Toolbar>(R.id.main_toolbar).menu.findItem(id).let { if (it.isVisible) it.title.toString() else null }

    @Test
    fun setPinAsksTwiceThenTheMenuOffersChangeAndRemoval() {
        val activity = startApp().get()
        // Without a PIN the menu offers only setting one.
        assertEquals(activity.getString(R.string.menu_password_set), activity.menuTitle(R.id.menuPassword))
        assertNull(activity.menuTitle(R.id.menuPasswordCancel))
        activity.menu(R.id.menuPassword)
        // Setting a PIN is started for a result, which the main screen uses below to switch its
        // menu.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AppLock.ENABLE_PINLOCK, request.intent.getIntExtra("type", -1))
        val pin = lockScreen(request.intent)
        // The restyled keypad found every view that it looks up.
        assertTrue(ShadowLog.getLogsForTag(AppLockActivity.TAG).isEmpty())
        assertEquals(Color.WHITE, pin.findViewById<View>(R.id.pin_code_button_7)
            .findViewById<TextView>(R.id.keyboard_button_textview).currentTextColor)

        pin.typePin("1234")
        // After the first four digits the screen asks for them again.
        assertEquals(pin.getString(R.string.pin_code_step_enable_confirm), pin.stepText())
        // A confirmation that does not match goes back to the create step and stores nothing.
        pin.typePin("4321")
        assertEquals(pin.getString(R.string.pin_code_step_create), pin.stepText())
        assertFalse(appLock.isPasscodeSet)
        // Eight digits: 1234 creates the PIN and 1234 confirms it.
        pin.typePin("12341234")
        assertTrue(appLock.checkPasscode("1234"))
        assertTrue(pin.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(pin).resultCode)

        // Hands the OK result back to the main screen so that its menu switches to change and
        // remove.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(activity.getString(R.string.menu_password_change), activity.menuTitle(R.id.menuPassword))
        assertEquals(activity.getString(R.string.menu_password_cancel), activity.menuTitle(R.id.menuPasswordCancel))
    }

    @Test
    fun changePinAsksForTheCurrentOneThenTheNewOneTwice() {
        val activity = startWithPin()
        activity.menu(R.id.menuPassword)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AppLock.CHANGE_PIN, intent.getIntExtra("type", -1))
        val pin = lockScreen(intent)

        // A wrong current PIN keeps the screen at the change step.
        pin.typePin("9999")
        assertEquals(pin.getString(R.string.pin_code_step_change), pin.stepText())
        pin.typePin("1234")
        assertEquals(pin.getString(R.string.pin_code_step_create), pin.stepText())
        // The new PIN 5678 is typed twice, once to create and once to confirm.
        pin.typePin("56785678")
        assertTrue(appLock.checkPasscode("5678"))
        assertTrue(pin.isFinishing)
    }

    @Test
    fun lockScreenAsksAfterTheTimeoutAndAfterExitAndRelaunch() {
        appLock.setPasscode("1234")
        // A start with a PIN set asks for it; a wrong PIN keeps the lock screen.
        val controller = startApp()
        val pin = lockScreen(shadowOf(controller.get()).nextStartedActivity)
        assertEquals(pin.getString(R.string.pin_code_step_unlock), pin.stepText())
        pin.typePin("1111")
        assertFalse(pin.isFinishing)
        pin.typePin("1234")
        assertTrue(pin.isFinishing)

        // Back within the timeout: no lock.
        controller.pause().resume()
        assertNull(shadowOf(controller.get()).nextStartedActivity)

        // Exit shortens the timeout, so a relaunch soon after asks again.
        controller.get().menu(R.id.menuExit)
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        // Waits 300 ms before relaunching; the relaunch still meets the lock screen, and the
        // timeout reads 40000 ms again.
        Thread.sleep(300)
        val relaunched = startApp().get()
        lockScreen(shadowOf(relaunched).nextStartedActivity)
        assertEquals(40000L, appLock.timeout)
    }

    @Test
    fun removePinAfterConfirmationSwitchesTheMenuBack() {
        val activity = startWithPin()
        activity.menu(R.id.menuPasswordCancel)
        // Removal happens only once the confirmation dialog is accepted.
        pressDialogButton(WhichButton.POSITIVE)
        assertFalse(appLock.isPasscodeSet)
        assertEquals(activity.getString(R.string.menu_password_set), activity.menuTitle(R.id.menuPassword))
        assertNull(activity.menuTitle(R.id.menuPasswordCancel))
    }
}
